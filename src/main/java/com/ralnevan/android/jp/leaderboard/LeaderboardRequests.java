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
     * Turns the requested fields into a JSON array of their keys, kept in the given order. A null
     * array asks for all twelve fields below, but an empty array gives an empty list rather than
     * the defaults. A null element throws NullPointerException.
     */
    private static JSONArray buildFieldsJson(Leaderboard.Field fields[])
    {
        JSONArray keys;
        int i = 0;
        int j;
        keys = new JSONArray();
        if(fields != null)
		   for(j = fields.length; i < j; i++)
		   {
			   keys.put(fields[i].getKey());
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
                // i is still 0 here because the caller-supplied loop above did not run; both loops
                // share the counter.
                for(j = allFields.length; i < j; i++)
                    keys.put(allFields[i].getKey());
            }


			return keys;
	}

    public static void updateCurrentUserScore(String leaderboardId, double score, Leaderboard.OnUpdateCurrentUserScoreComplete callback)
    {
		  try
		  {
			  ApiClient client = HtmlBuilder.getClient(false);
			  JSONObject params = new JSONObject();
                params.put("appId", "@app");
                params.put("leaderboardId", leaderboardId);
                params.put("userId", "@me");
                params.put("groupId", "@self");
                JSONObject scoreObject = new JSONObject();
                scoreObject.put("value", score);
                params.put("score", scoreObject);
                JSONArray fieldKeys = new JSONArray();
                fieldKeys.put("value");
                params.put("fields", fieldKeys);
			    client.sendRequest("scores.update", params, new UpdateScoreHandler(callback));
		  }
		  catch(JSONException e)
		  {
			  callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		  }
		  catch(SDKException e)
		  {
			  callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		  }
     }

    /**
     * Deletes the current user's own score on leaderboard leaderboardId. On success the callback gets no data.
     */
    public static void deleteCurrentUserScore(String leaderboardId, Leaderboard.OnDeleteCurrentUserScoreComplete callback)
    {
    	try{
			 ApiClient client = HtmlBuilder.getClient(false);
			 JSONObject params = new JSONObject();
			 params.put("appId", "@app");
			 params.put("leaderboardId", leaderboardId);
			 params.put("userId", "@me");
			 params.put("groupId", "@self");
			 client.sendRequest("scores.delete", params, new DeleteScoreHandler(callback));
	        }
		  catch(JSONException e)
		  {
			  callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		  }
		  catch(SDKException e)
		  {
		  	callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		  }
    }

    /**
     * Reads one user's score. userId is sent exactly as given.
     */
    public static void getScore(String leaderboardId, String userId, Leaderboard.Field[] fields, Leaderboard.OnGetScoreComplete callback)
    {

		 try{
              ApiClient client = HtmlBuilder.getClient(false);
              JSONObject params = new JSONObject();
              params.put("appId", "@app");
              params.put("leaderboardId", leaderboardId);
              params.put("userId", userId);
              params.put("groupId", "@self");
              params.put("fields", buildFieldsJson(fields));
              client.sendRequest("scores.get", params, new GetScoreHandler(callback));
		     }
		  catch(JSONException e)
		  {
			  callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		 }
		 catch(SDKException e)
		 {
			 callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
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
			   ApiClient client = HtmlBuilder.getClient(false);
                JSONObject params = new JSONObject();
                params.put("appId", "@app");
                params.put("leaderboardId", leaderboardId);
                params.put("userId", "@me");
                // Only the groupId sets this apart from getTopScoresList; both use scores.get.
                params.put("groupId", "@friends");
                params.put("startIndex", pagingOption.start);
                params.put("count", pagingOption.count);
                params.put("fields", buildFieldsJson(fields));
                client.sendRequest("scores.get", params, new GetFriendsScoresHandler(callback));
		   }
		   catch(JSONException e)
		   {
			   callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		  }
		  catch(SDKException e)
		  {
			  callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		  }
     }


    public static void getTopScoresList(String leaderboardId, Leaderboard.Field[] fields, PagingOption pagingOption, Leaderboard.OnGetTopScoresListComplete callback)
    {
		  try
		  {
              ApiClient client = HtmlBuilder.getClient(false);
              JSONObject params = new JSONObject();
              params.put("appId", "@app");
              params.put("leaderboardId", leaderboardId);
              params.put("userId", "@me");
              params.put("groupId", "@all");
              params.put("startIndex", pagingOption.start);
              params.put("count", pagingOption.count);
              params.put("fields", buildFieldsJson(fields));
              client.sendRequest("scores.get", params, new GetTopScoresHandler(callback));
		  }
		  catch(JSONException e)
		  {
			  callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		  }
		  catch(SDKException e)
		  {
			  callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		  }
     }

    public static void getLeaderboard(String leaderboardId, Leaderboard.Field[] fields, Leaderboard.OnGetLeaderboardComplete callback)
    {
    	// Only this method checks its id. JSONObject.put drops a key whose value is null, so a
    	// null id would send the same parameters as getAllLeaderboards. The error here has no
    	// cause attached.
    	if (leaderboardId ==null)
    		callback.onError(new Error(ErrorCode.BAD_REQUEST));
    	else {
    		try
    		{
    			ApiClient client = HtmlBuilder.getClient(false);
    			JSONObject params = new JSONObject();
    			params.put("appId", "@app");
    			params.put("leaderboardId", leaderboardId);
    			params.put("fields", buildFieldsJson(fields));
    			client.sendRequest("leaderboards.get", params, new GetLeaderboardHandler(callback));
    		}
    		catch(JSONException e)
    		{
    			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
    		}
    		catch(SDKException e)
    		{
    			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
    		}
    	}
     }

    /**
     * Fetches several leaderboards by id. The list goes out as a JSON array under the same
     * "leaderboardId" key that holds a single string in getLeaderboard.
     */
    public static void getLeaderboards(ArrayList leaderboardIds, Leaderboard.Field[] fields, Leaderboard.OnGetLeaderboardsComplete callback)
    {

           try
    		   {
    			   ApiClient client = HtmlBuilder.getClient(false);
                   JSONObject params = new JSONObject();
                   params.put("appId", "@app");
                   params.put("leaderboardId", new JSONArray(leaderboardIds));
                   params.put("fields", buildFieldsJson(fields));
                   client.sendRequest("leaderboards.get", params, new GetLeaderboardsHandler(callback));
    		    }
    		    catch(JSONException e)
    		    {
			       callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		        }
    		    catch(SDKException e)
    		    {
    			    callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
    		    }
      }

    /**
     * Sends no leaderboardId at all. The reply is read as a paged list of leaderboards.
     */
    public static void getAllLeaderboards(Leaderboard.Field[] fields, Leaderboard.OnGetAllLeaderboardsComplete callback)
    {
           try
		   {
			   ApiClient client = HtmlBuilder.getClient(false);
               JSONObject params = new JSONObject();
               params.put("fields", buildFieldsJson(fields));
               params.put("appId", "@app");
               client.sendRequest("leaderboards.get", params, new GetAllLeaderboardsHandler(callback));
		   }
		   catch(JSONException e)
		   {
			   callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		   }
		   catch(SDKException e)
		   {
			   callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		   }
    }
}
