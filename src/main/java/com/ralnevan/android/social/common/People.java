/*
 * Provides static user lookups for the current user, one user, several users, and a user's
 * friends, either all of them or only those with the game. Each method forwards its arguments and
 * callback to PeopleRequests when Platform is in the Japan or Korea region. Outside those regions
 * no call is made and the callback never fires.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.social.common.PeopleRequests;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;

import java.util.ArrayList;

public class People {

    /**
     * Result of People.getCurrentUser and getUser.
     */
    public interface OnGetUserComplete {

        void onSuccess(User user);

        void onError(Error error);
    }

    /**
     * Result of the People list calls: a list of User and the page.
     */
    public interface OnGetUsersComplete {

        /**
         * users holds User entries, and paging describes which page of the result was returned.
         */
        void onSuccess(ArrayList users, PagingResult paging);

        void onError(Error error);
    }

    /**
     * selectedFields is a User.Field array choosing which user attributes come back; no user id is
     * needed for the current user.
     */
    public static void getCurrentUser(User.Field[] selectedFields,
        final OnGetUserComplete callback) {
        if (Platform.isJapanRegion()) {
            PeopleRequests.getCurrentUser(selectedFields, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                PeopleRequests.getCurrentUser(selectedFields, callback);
            }
    }

    /**
     * getFriends and getFriendsWithGame take the same arguments and both reply through
     * People.OnGetUsersComplete.
     */
    public static void getFriends(String targetUserId, User.Field[] selectedFields,
        PagingOption pagingOption, final OnGetUsersComplete callback) {
        // Japan and Korea take the same path, and other regions return without calling back.
        if (Platform.isJapanRegion()) {
            PeopleRequests.getFriends(targetUserId, selectedFields, pagingOption, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                PeopleRequests.getFriends(targetUserId, selectedFields, pagingOption, callback);
            }
    }

    /**
     * Differs from getFriends only in the PeopleRequests method it calls.
     */
    public static void getFriendsWithGame(String targetUserId,
        User.Field[] selectedFields, PagingOption pagingOption,
        final OnGetUsersComplete callback) {
        if (Platform.isJapanRegion()) {
            PeopleRequests.getFriendsWithGame(targetUserId, selectedFields, pagingOption, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                PeopleRequests.getFriendsWithGame(targetUserId, selectedFields, pagingOption, callback);
            }
    }

    /**
     * Single-user lookups reply through People.OnGetUserComplete, and list lookups use
     * People.OnGetUsersComplete.
     */
    public static void getUser(String targetUserId, User.Field[] selectedFields,
        final OnGetUserComplete callback) {
        if (Platform.isJapanRegion()) {
            PeopleRequests.getUser(targetUserId, selectedFields, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                PeopleRequests.getUser(targetUserId, selectedFields, callback);
            }
    }

    /**
     * targetUserIds is a raw ArrayList forwarded unchanged. Unlike getFriends there is no
     * PagingOption, yet the reply still carries a PagingResult.
     */
    public static void getUsers(ArrayList targetUserIds,
        User.Field[] selectedFields, final OnGetUsersComplete callback) {
        if (Platform.isJapanRegion()) {
            PeopleRequests.getUsers(targetUserIds, selectedFields, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                PeopleRequests.getUsers(targetUserIds, selectedFields, callback);
            }
    }
}
