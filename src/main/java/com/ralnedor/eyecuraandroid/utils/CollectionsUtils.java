/*
 * Turns QuickBlox user collections into the forms callers need: one readable comma-separated
 * string of names, or a list of user ids in iteration order.
 */
package com.ralnedor.eyecuraandroid.utils;

import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionsUtils {
    
    public static String makeStringFromUsersFullNames(ArrayList<QBUser> users) {
        StringifyArrayList<String> result = new StringifyArrayList<String>();
        for (QBUser user : users) {
            // A full name wins; without one the numeric id stands in, and a user with neither is
            // left out, so the output can have fewer entries than the input.
            if (user.getFullName() != null) {
                result.add(user.getFullName());
            } else if (user.getId() != null) {
                result.add(String.valueOf(user.getId()));
            }
        }
        
        // The joined string uses bare commas, and the replace adds a space after each, so ["Ann",
        // "Bo"] gives "Ann, Bo"; a comma inside a name also gets a space.
        return result.getItemsAsString().replace(",", ", ");
    }
    
    public static ArrayList<Integer> getIdsSelectedOpponents(Collection<QBUser> selectedUsers) {
        ArrayList<Integer> opponentsIds = new ArrayList<Integer>();
        if (!selectedUsers.isEmpty()) {
            for (QBUser user : selectedUsers) {
                // An id is added as returned, so a user without an id puts a null into the list.
                opponentsIds.add(user.getId());
            }
        }
        
        return opponentsIds;
    }
}
