/*
 * Keeps the app's list of accounts as a lazily built singleton. The list is restored from
 * preferences, where "account_library" holds a JSON array of user pks and each pk keys its own
 * "<pk>_account" object. Changes to the list are written back through saveAccounts, which stores
 * only the pk order; account bodies are written by Account.save. Selection lives in the
 * "selected_user_pk" preference and in list order, because selectAccount moves the chosen account
 * to the front. updateAccount links an account that has no pk yet to server data and re-tags its
 * stored session rows.
 */
package com.velrazo.croberts.mantis.heatmap;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountLibrary {
    private static AccountLibrary instance;
    private String tag = "AccountLibrary";

    private ArrayList<Account> accounts = new ArrayList<>();

    /**
     * Reads preferences only on the first call; later calls return the same list even if
     * preferences change. Entries that throw JSONException or that Account.fromJson turns into
     * null are skipped.
     */
    public static AccountLibrary getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new AccountLibrary();

        JSONArray accountsJson = AppPreferences.getJsonArray("account_library");
        if (accountsJson != null) {
            for (int i = 0; i < accountsJson.length(); i++) {
                try {
                    int accountPk = accountsJson.getInt(i);
                    // Each pk in the index names a separate stored object, for example pk 42 reads
                    // "42_account".
                    JSONObject userJson = AppPreferences.getJsonObject(accountPk + "_account");
                    Account a = Account.fromJson(userJson);
                    if (a != null) {
                        instance.accounts.add(a);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return instance;
    }

    /**
     * Only the pk index is persisted here; unlike importAccount, this method does not call
     * a.save().
     */
    public Account addAccount(String displayName, String organizationId) {
        Logger.logInfo(tag, "Adding new military name " + displayName + " in " + organizationId);
        Account a = new Account();
        a.name = displayName;
        a.organization = organizationId;
        accounts.add(a);
        saveAccounts();
        return a;
    }

    /**
     * Imports the account into the local library. If there is already an account with the same User
     * PK number, it doesn't add it and returns that account instead. Otherwise it adds the account
     * to the end of the list and saves it.
     */
    public Account importAccount(JSONObject o) {
        Account a = Account.fromJson(o);
        if (a == null) {
            return null;
        }

        // Duplicates are detected by user pk only. The first match is returned and the parsed
        // object is dropped without saving anything.
        for (Account check : accounts) {
            if (check.getUserPk() == a.getUserPk()) {
                return check;
            }
        }

        accounts.add(a);
        // The account body is written before the index entry that refers to it.
        a.save();
        saveAccounts();
        return a;
    }

    /**
     * Unselects whatever getSelectedAccount returns, which can be Account.getDefault() when no
     * account matches. The index is then saved as an empty array.
     */
    public void clear() {
        Account a = getSelectedAccount();
        if (a != null) {
            a.unselect();
        }
        accounts.clear();

        saveAccounts();

    }

    /**
     * Returns the live list, not a copy. Changes made by callers alter library state but are
     * persisted only on the next saveAccounts.
     */
    public ArrayList<Account> getAccounts() {
        return accounts;
    }

    /**
     * Compares each account's name against the given id and requires a non-null organization. The
     * first match wins, and both outcomes are logged.
     */
    public Account findAccount(String organizationId) {
        for (Account a : accounts) {
            if (a.organization != null && a.name.equals(organizationId)) {
                Logger.logInfo(tag, "Organization is " + a.name + " already exists");
                return a;
            }
        }

        Logger.logInfo(tag, organizationId + " does not exist");

        return null;
    }

    /**
     * With no stored selection the key reads 0, so an account whose pk is 0 would be returned.
     * When no pk matches, Account.getDefault() is the fallback.
     */
    public Account getSelectedAccount() {
        int accountPk = AppPreferences.getInt("selected_user_pk", 0);
        for (Account a : accounts) {
            if (a.getUserPk() == accountPk) {
                return a;
            }
        }

        return Account.getDefault();
    }

    public void logout(Account a) {
        a.setCredentials(null);

        Log.i("devlog", "AL: Starting logout");

        // Must be computed before the remove, because afterwards getSelectedAccount can no longer
        // find this account.
        boolean wasSelected = getSelectedAccount() == a;
        accounts.remove(a);
        saveAccounts();

        Session.deleteForUser(a);
        if (wasSelected) {
            a.unselect();
        }
        // Because selectAccount moves each selection to the front, index 0 is the most recently
        // selected remaining account.
        if (wasSelected && accounts.size() > 0) {
            selectAccount(accounts.get(0));
        }
    }

    /**
     * Writes pks in list order, for example pks 7 then 3 become "[7,3]". After a reload, the front
     * of the list is therefore the account that was first when this was last saved.
     */
    public void saveAccounts() {
        JSONArray accountsJson = new JSONArray();
        for (Account a : accounts) {
            accountsJson.put(a.getUserPk());
        }

        AppPreferences.putString("account_library", accountsJson.toString());
    }

    /**
     * Reorders the list but does not call saveAccounts, so the new order is persisted only by a
     * later save.
     */
    public void selectAccount(Account a) {
        Logger.logInfo(tag, "Select " + a.getName() + " [" + a.getUserPk() + "]");
        Account.clearCurrent();
        a.makeCurrent();
        accounts.remove(a);
        accounts.add(0, a);
    }

    public void updateAccount(String organizationId, JSONObject userJson) {
        if (userJson == null) {
            return;
        }

        Account a = findAccount(organizationId);
        if (a == null) {
            return;
        }

        // Only accounts not yet linked (pk 0 or less) are updated. optInt below yields 0 when
        // "user_pk" is missing.
        if (a.getUserPk() > 0) {
            return;
        }

        a.setUserPk(userJson.optInt("user_pk"));
        a.setSecretKey(userJson.optString("user_secret_key"));

        Account selectedAccount = Account.getCurrent();
        // Only the current-account object is written with save(); the library object a is covered
        // by the index rewrite below.
        if (selectedAccount != null && a.equals(selectedAccount)) {
            selectedAccount.setUserPk(a.getUserPk());
            selectedAccount.setSecretKey(a.getSecretKey());
            selectedAccount.save();
        }

        ContentValues values = new ContentValues();
        values.put("user_pk", a.getUserPk());

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        // Sessions recorded under organization_id equal to the account name get the new pk, so
        // SessionFilter's user_pk condition matches them.
        db.update("sessions", values, "organization_id=?", new String[] {a.name});

        Logger.logInfo(tag, "Updating " + a.name + " with pk " + a.getUserPk());

        saveAccounts();
    }

    public void updateAccounts(JSONArray accountsJson) {
        if (accountsJson == null) {
            return;
        }

        for (int i = 0; i < accountsJson.length(); i++) {
            // Array entries that are not objects are skipped. A missing "organization_id" is
            // passed on as "".
            JSONObject userJson = accountsJson.optJSONObject(i);
            if (userJson == null) {
                continue;
            }

            updateAccount(userJson.optString("organization_id"), userJson);
        }
    }
}
