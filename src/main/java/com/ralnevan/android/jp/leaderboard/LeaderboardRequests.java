/*
 * Builds the parameter object for each score and leaderboard call and pairs it with the handler
 * class that parses that call's reply. The score calls use scores.update, scores.delete or
 * scores.get and differ mainly in userId and groupId: "@self" for one user's own entry, and
 * "@friends" or "@all" for the paged lists. The leaderboard calls all use leaderboards.get and set
 * leaderboardId to one string, to an array, or leave it out to fetch every leaderboard. The read
 * calls take their fields selection from buildFieldsJson, which holds the shared default list.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.ApiClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.HtmlBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for the leaderboard and score calls. Each one builds a JSON parameter object
 * and sends it through the ApiClient, with a handler that passes the server result to the
 * callback. A JSONException while building is reported as BAD_REQUEST, and an SDKException as
 * RALNEVAN_NOT_INITIALIZED. In both cases the callback fires before the method returns and no
 * request is sent.
 */
public final class LeaderboardRequests
{

    /**
     * Turns the requested fields into a JSON array of their keys in the caller's order. Only null
     * selects the defaults: an empty array gives an empty JSON array, so the request then names no
     * fields. The counter i starts at 0 and only one of the two loops runs, so either loop walks
     * its array from the start.
     */
    private static JSONArray buildFieldsJson(Leaderboard.Field fields[])
    {
        JSONArray jsonarray;
        int i = 0;
        int j;
        jsonarray = new JSONArray();
        if(fields != null)
		   for(j = fields.length; i < j; i++)
		   {
			   // Every element must be non-null, since getKey is called on it.
			   jsonarray.put(fields[i].getKey());
		   }
        else
           {
                // no fields given: request every known leaderboard field
                Leaderboard.Field allFields[] = new Leaderboard.Field[12];
                allFields[0] = Leaderboard.Field.ID;
                allFields[1] = Leaderboard.Field.APP_ID;
                allFields[2] = Leaderboard.Field.TITLE;
                allFields[3] = Leaderboard.Field.FORMAT;
                allFields[4] = Leaderboard.Field.PRECISION;
                allFields[5] = Leaderboard.Field.ICON_URL;
                allFields[6] = Leaderboard.Field.ALLOW_LOWER_SCORE;
                allFields[7] = Leaderboard.Field.REVERSE;
                allFields[8] = Leaderboard.Field.DEFAULT_SCORE;
                allFields[9] = Leaderboard.Field.ARCHIVED;
                allFields[10] = Leaderboard.Field.PUBLISHED;
                allFields[11] = Leaderboard.Field.UPDATED;
                // When fields is null the result holds 12 keys, from ID's key first to UPDATED's
                // key last.
                for(j = allFields.length; i < j; i++)
                    jsonarray.put(allFields[i].getKey());
            }


			return jsonarray;
	}

    /**
     * Sets the current user's score on leaderboardId and asks for only the "value" field back,
     * which UpdateScoreHandler parses into a LeaderboardTopScore.
     */
    public static void updateCurrentUserScore(String leaderboardId, double score, Leaderboard.OnUpdateCurrentUserScoreComplete callback)
    {
		  try
		  {
			  ApiClient apiclient = HtmlBuilder.getClient(false);
			  JSONObject jsonobject = new JSONObject();
                jsonobject.put("appId", "@app");
                jsonobject.put("leaderboardId", leaderboardId);
                jsonobject.put("userId", "@me");
                jsonobject.put("groupId", "@self");
                JSONObject jsonobject1 = new JSONObject();
                // The score is nested as {"value": score} under "score". org.json rejects NaN and
                // infinite doubles with a JSONException, so a score of Double.NaN ends in
                // BAD_REQUEST and nothing is sent.
                jsonobject1.put("value", score);
                jsonobject.put("score", jsonobject1);
                JSONArray jsonarray = new JSONArray();
                jsonarray.put("value");
                jsonobject.put("fields", jsonarray);
			    apiclient.sendRequest("scores.update", jsonobject, new UpdateScoreHandler(callback));
		  }
		  catch(JSONException jsonexception)
		  {
			  callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
		  }
		  catch(SDKException sdkexception)
		  {
			  callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
		  }
     }

    /**
     * Deletes the current user's own score on leaderboard leaderboardId. On success the callback gets no data.
     */
    public static void deleteCurrentUserScore(String leaderboardId, Leaderboard.OnDeleteCurrentUserScoreComplete callback)
    {
    	try{
			 ApiClient apiclient = HtmlBuilder.getClient(false);
			 JSONObject jsonobject = new JSONObject();
			 jsonobject.put("appId", "@app");
			 jsonobject.put("leaderboardId", leaderboardId);
			 jsonobject.put("userId", "@me");
			 jsonobject.put("groupId", "@self");
			 // No fields list is sent, since DeleteScoreHandler only logs the reply body and
			 // reports success without data.
			 apiclient.sendRequest("scores.delete", jsonobject, new DeleteScoreHandler(callback));
	        }
		  catch(JSONException jsonexception)
		  {
			  callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
		  }
		  catch(SDKException sdkexception)
		  {
		  	callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
		  }
    }

    public static void getScore(String leaderboardId, String userId, Leaderboard.Field[] fields, Leaderboard.OnGetScoreComplete callback)
    {

		 try{
              ApiClient apiclient = HtmlBuilder.getClient(false);
              JSONObject jsonobject = new JSONObject();
              jsonobject.put("appId", "@app");
              jsonobject.put("leaderboardId", leaderboardId);
              jsonobject.put("userId", userId);
              jsonobject.put("groupId", "@self");
              jsonobject.put("fields", buildFieldsJson(fields));
              apiclient.sendRequest("scores.get", jsonobject, new GetScoreHandler(callback));
		     }
		  catch(JSONException jsonexception)
		  {
			  callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
		 }
		 catch(SDKException sdkexception)
		 {
			 callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
		 }
     }

    /**
     * Lists the scores of the current user's friends, one page at a time. pagingOption must not be
     * null, because the NullPointerException is not caught here.
     */
    public static void getFriendsScoresList(String leaderboardId, Leaderboard.Field[] fields, PagingOption pagingOption, Leaderboard.OnGetFriendsScoresListComplete callback)
    {

    	try
		   {
			   ApiClient apiclient = HtmlBuilder.getClient(false);
                JSONObject jsonobject = new JSONObject();
                jsonobject.put("appId", "@app");
                jsonobject.put("leaderboardId", leaderboardId);
                jsonobject.put("userId", "@me");
                jsonobject.put("groupId", "@friends");
                // start and count are copied from pagingOption into startIndex and count with no
                // range check here.
                jsonobject.put("startIndex", pagingOption.start);
                jsonobject.put("count", pagingOption.count);
                jsonobject.put("fields", buildFieldsJson(fields));
                apiclient.sendRequest("scores.get", jsonobject, new GetFriendsScoresHandler(callback));
		   }
		   catch(JSONException jsonexception)
		   {
			   callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
		  }
		  catch(SDKException sdkexception)
		  {
			  callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
		  }
     }


    public static void getTopScoresList(String leaderboardId, Leaderboard.Field[] fields, PagingOption pagingOption, Leaderboard.OnGetTopScoresListComplete callback)
    {
		  try
		  {
              ApiClient apiclient = HtmlBuilder.getClient(false);
              JSONObject jsonobject = new JSONObject();
              jsonobject.put("appId", "@app");
              jsonobject.put("leaderboardId", leaderboardId);
              jsonobject.put("userId", "@me");
              jsonobject.put("groupId", "@all");
              jsonobject.put("startIndex", pagingOption.start);
              jsonobject.put("count", pagingOption.count);
              jsonobject.put("fields", buildFieldsJson(fields));
              apiclient.sendRequest("scores.get", jsonobject, new GetTopScoresHandler(callback));
		  }
		  catch(JSONException jsonexception)
		  {
			  callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
		  }
		  catch(SDKException sdkexception)
		  {
			  callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
		  }
     }

    public static void getLeaderboard(String leaderboardId, Leaderboard.Field[] fields, Leaderboard.OnGetLeaderboardComplete callback)
    {
    	// A null id is rejected with BAD_REQUEST, with no cause attached and before any client is
    	// fetched. An empty string is not checked and is sent as is.
    	if (leaderboardId ==null)
    		callback.onError(new Error(ErrorCode.BAD_REQUEST));
    	else {
    		try
    		{
    			ApiClient apiclient = HtmlBuilder.getClient(false);
    			JSONObject jsonobject = new JSONObject();
    			jsonobject.put("appId", "@app");
    			jsonobject.put("leaderboardId", leaderboardId);
    			jsonobject.put("fields", buildFieldsJson(fields));
    			// This is the only leaderboards.get call whose leaderboardId is a plain string,
    			// and GetLeaderboardHandler reads its reply as one leaderboard rather than a list.
    			apiclient.sendRequest("leaderboards.get", jsonobject, new GetLeaderboardHandler(callback));
    		}
    		catch(JSONException jsonexception)
    		{
    			callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
    		}
    		catch(SDKException sdkexception)
    		{
    			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
    		}
    	}
     }

    /**
     * Fetches several leaderboards in one leaderboards.get call. The ids are sent as a JSON array,
     * and GetLeaderboardsHandler reads the reply as a list.
     */
    public static void getLeaderboards(ArrayList leaderboardIds, Leaderboard.Field[] fields, Leaderboard.OnGetLeaderboardsComplete callback)
    {

           try
    		   {
    			   ApiClient apiclient = HtmlBuilder.getClient(false);
                   JSONObject jsonobject = new JSONObject();
                   jsonobject.put("appId", "@app");
                   // new JSONArray(Collection) wraps the list's elements, so a list holding "a"
                   // and "b" is sent as leaderboardId ["a","b"].
                   jsonobject.put("leaderboardId", new JSONArray(leaderboardIds));
                   jsonobject.put("fields", buildFieldsJson(fields));
                   apiclient.sendRequest("leaderboards.get", jsonobject, new GetLeaderboardsHandler(callback));
    		    }
    		    catch(JSONException jsonexception)
    		    {
			       callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
		        }
    		    catch(SDKException sdkexception)
    		    {
    			    callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
    		    }
      }

    /**
     * Leaves leaderboardId out entirely, which is what sets this call apart from getLeaderboard
     * and getLeaderboards. The order of the two put calls does not matter, because JSONObject keys
     * are unordered.
     */
    public static void getAllLeaderboards(Leaderboard.Field[] fields, Leaderboard.OnGetAllLeaderboardsComplete callback)
    {
           try
		   {
			   ApiClient apiclient = HtmlBuilder.getClient(false);
               JSONObject jsonobject = new JSONObject();
               jsonobject.put("fields", buildFieldsJson(fields));
               jsonobject.put("appId", "@app");
               apiclient.sendRequest("leaderboards.get", jsonobject, new GetAllLeaderboardsHandler(callback));
		   }
		   catch(JSONException jsonexception)
		   {
			   callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
		   }
		   catch(SDKException sdkexception)
		   {
			   callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
		   }
    }
}
