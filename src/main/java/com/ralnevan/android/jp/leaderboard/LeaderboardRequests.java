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
    private static JSONArray buildFieldsJson(Leaderboard.Field afield[])
    {
        JSONArray jsonarray;
        int i = 0;
        int j;
        jsonarray = new JSONArray();
        if(afield != null)
		   for(j = afield.length; i < j; i++)
		   {
			   Leaderboard.Field field1 = afield[i];
			   jsonarray.put(field1.getKey());
		   }
        else
           {
                // no fields given: request every known leaderboard field
                Leaderboard.Field afield1[] = new Leaderboard.Field[12];
                afield1[0] = Leaderboard.Field.ID;
                afield1[1] = Leaderboard.Field.APP_ID;
                afield1[2] = Leaderboard.Field.TITLE;
                afield1[3] = Leaderboard.Field.FORMAT;
                afield1[4] = Leaderboard.Field.PRECISION;
                afield1[5] = Leaderboard.Field.ICON_URL;
                afield1[6] = Leaderboard.Field.ALLOW_LOWER_SCORE;
                afield1[7] = Leaderboard.Field.REVERSE;
                afield1[8] = Leaderboard.Field.DEFAULT_SCORE;
                afield1[9] = Leaderboard.Field.ARCHIVED;
                afield1[10] = Leaderboard.Field.PUBLISHED;
                afield1[11] = Leaderboard.Field.UPDATED;
                Leaderboard.Field afield2[] = afield1;
                // i is still 0 here because the caller-supplied loop above did not run; both loops
                // share the counter.
                for(j = afield2.length; i < j; i++)
                    jsonarray.put(afield2[i].getKey());
            }


			return jsonarray;
	}

    public static void updateCurrentUserScore(String s, double d, Leaderboard.OnUpdateCurrentUserScoreComplete onupdatecurrentuserscorecomplete)
    {
		  try
		  {
			  ApiClient apiclient = HtmlBuilder.getClient(false);
			  JSONObject jsonobject = new JSONObject();
                jsonobject.put("appId", "@app");
                jsonobject.put("leaderboardId", s);
                jsonobject.put("userId", "@me");
                jsonobject.put("groupId", "@self");
                JSONObject jsonobject1 = new JSONObject();
                jsonobject1.put("value", d);
                jsonobject.put("score", jsonobject1);
                JSONArray jsonarray = new JSONArray();
                jsonarray.put("value");
                jsonobject.put("fields", jsonarray);
			    apiclient.sendRequest("scores.update", jsonobject, new UpdateScoreHandler(onupdatecurrentuserscorecomplete));
		  }
		  catch(JSONException jsonexception)
		  {
			  onupdatecurrentuserscorecomplete.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
		  }
		  catch(SDKException sdkexception)
		  {
			  onupdatecurrentuserscorecomplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
		  }
     }

    /**
     * Deletes the current user's own score on leaderboard s. On success the callback gets no data.
     */
    public static void deleteCurrentUserScore(String s, Leaderboard.OnDeleteCurrentUserScoreComplete ondeletecurrentuserscorecomplete)
    {
    	try{
			 ApiClient apiclient = HtmlBuilder.getClient(false);
			 JSONObject jsonobject = new JSONObject();
			 jsonobject.put("appId", "@app");
			 jsonobject.put("leaderboardId", s);
			 jsonobject.put("userId", "@me");
			 jsonobject.put("groupId", "@self");
			 apiclient.sendRequest("scores.delete", jsonobject, new DeleteScoreHandler(ondeletecurrentuserscorecomplete));
	        }
		  catch(JSONException jsonexception)
		  {
			  ondeletecurrentuserscorecomplete.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
		  }
		  catch(SDKException sdkexception)
		  {
		  	ondeletecurrentuserscorecomplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
		  }
    }

    /**
     * Reads one user's score. userId is sent exactly as given.
     */
    public static void getScore(String leaderboardId, String userId, Leaderboard.Field[] fields, Leaderboard.OnGetScoreComplete onGetScoreComplete)
    {

		 try{
              ApiClient apiclient = HtmlBuilder.getClient(false);
              JSONObject jsonobject = new JSONObject();
              jsonobject.put("appId", "@app");
              jsonobject.put("leaderboardId", leaderboardId);
              jsonobject.put("userId", userId);
              jsonobject.put("groupId", "@self");
              jsonobject.put("fields", buildFieldsJson(fields));
              apiclient.sendRequest("scores.get", jsonobject, new GetScoreHandler(onGetScoreComplete));
		     }
		  catch(JSONException jsonexception)
		  {
			  onGetScoreComplete.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
		 }
		 catch(SDKException sdkexception)
		 {
			 onGetScoreComplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
		 }
     }

    /**
     * Lists the scores of the current user's friends, one page at a time. pagingoption must not be
     * null, because the NullPointerException is not caught here.
     */
    public static void getFriendsScoresList(String leaderboardId, Leaderboard.Field[] fields, PagingOption pagingoption, Leaderboard.OnGetFriendsScoresListComplete ongetfriendsscoreslistcomplete)
    {

    	try
		   {
			   ApiClient apiclient = HtmlBuilder.getClient(false);
                JSONObject jsonobject = new JSONObject();
                jsonobject.put("appId", "@app");
                jsonobject.put("leaderboardId", leaderboardId);
                jsonobject.put("userId", "@me");
                // Only the groupId sets this apart from getTopScoresList; both use scores.get.
                jsonobject.put("groupId", "@friends");
                jsonobject.put("startIndex", pagingoption.start);
                jsonobject.put("count", pagingoption.count);
                jsonobject.put("fields", buildFieldsJson(fields));
                apiclient.sendRequest("scores.get", jsonobject, new GetFriendsScoresHandler(ongetfriendsscoreslistcomplete));
		   }
		   catch(JSONException jsonexception)
		   {
			   ongetfriendsscoreslistcomplete.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
		  }
		  catch(SDKException sdkexception)
		  {
			  ongetfriendsscoreslistcomplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
		  }
     }


    public static void getTopScoresList(String leaderboardId, Leaderboard.Field[] fields, PagingOption pagingoption, Leaderboard.OnGetTopScoresListComplete ongettopscoreslistcomplete)
    {
		  try
		  {
              ApiClient apiclient = HtmlBuilder.getClient(false);
              JSONObject jsonobject = new JSONObject();
              jsonobject.put("appId", "@app");
              jsonobject.put("leaderboardId", leaderboardId);
              jsonobject.put("userId", "@me");
              jsonobject.put("groupId", "@all");
              jsonobject.put("startIndex", pagingoption.start);
              jsonobject.put("count", pagingoption.count);
              jsonobject.put("fields", buildFieldsJson(fields));
              apiclient.sendRequest("scores.get", jsonobject, new GetTopScoresHandler(ongettopscoreslistcomplete));
		  }
		  catch(JSONException jsonexception)
		  {
			  ongettopscoreslistcomplete.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
		  }
		  catch(SDKException sdkexception)
		  {
			  ongettopscoreslistcomplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
		  }
     }

    public static void getLeaderboard(String leaderboardId, Leaderboard.Field[] fields, Leaderboard.OnGetLeaderboardComplete ongetleaderboardcomplete)
    {
    	// Only this method checks its id. JSONObject.put drops a key whose value is null, so a
    	// null id would send the same parameters as getAllLeaderboards. The error here has no
    	// cause attached.
    	if (leaderboardId ==null)
    		ongetleaderboardcomplete.onError(new Error(ErrorCode.BAD_REQUEST));
    	else {
    		try
    		{
    			ApiClient apiclient = HtmlBuilder.getClient(false);
    			JSONObject jsonobject = new JSONObject();
    			jsonobject.put("appId", "@app");
    			jsonobject.put("leaderboardId", leaderboardId);
    			jsonobject.put("fields", buildFieldsJson(fields));
    			apiclient.sendRequest("leaderboards.get", jsonobject, new GetLeaderboardHandler(ongetleaderboardcomplete));
    		}
    		catch(JSONException jsonexception)
    		{
    			ongetleaderboardcomplete.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
    		}
    		catch(SDKException sdkexception)
    		{
    			ongetleaderboardcomplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
    		}
    	}
     }

    /**
     * Fetches several leaderboards by id. The list goes out as a JSON array under the same
     * "leaderboardId" key that holds a single string in getLeaderboard.
     */
    public static void getLeaderboards(ArrayList arraylist, Leaderboard.Field[] fields, Leaderboard.OnGetLeaderboardsComplete ongetleaderboardscomplete)
    {

           try
    		   {
    			   ApiClient apiclient = HtmlBuilder.getClient(false);
                   JSONObject jsonobject = new JSONObject();
                   jsonobject.put("appId", "@app");
                   jsonobject.put("leaderboardId", new JSONArray(arraylist));
                   jsonobject.put("fields", buildFieldsJson(fields));
                   apiclient.sendRequest("leaderboards.get", jsonobject, new GetLeaderboardsHandler(ongetleaderboardscomplete));
    		    }
    		    catch(JSONException jsonexception)
    		    {
			       ongetleaderboardscomplete.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
		        }
    		    catch(SDKException sdkexception)
    		    {
    			    ongetleaderboardscomplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
    		    }
      }

    /**
     * Sends no leaderboardId at all. The reply is read as a paged list of leaderboards.
     */
    public static void getAllLeaderboards(Leaderboard.Field[] fields, Leaderboard.OnGetAllLeaderboardsComplete ongetallleaderboardscomplete)
    {
           try
		   {
			   ApiClient apiclient = HtmlBuilder.getClient(false);
               JSONObject jsonobject = new JSONObject();
               jsonobject.put("fields", buildFieldsJson(fields));
               jsonobject.put("appId", "@app");
               apiclient.sendRequest("leaderboards.get", jsonobject, new GetAllLeaderboardsHandler(ongetallleaderboardscomplete));
		   }
		   catch(JSONException jsonexception)
		   {
			   ongetallleaderboardscomplete.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
		   }
		   catch(SDKException sdkexception)
		   {
			   ongetallleaderboardscomplete.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
		   }
    }
}
