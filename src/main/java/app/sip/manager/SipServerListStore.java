/*
 * Holds the prefix-to-DNS server mapping as a DnsTree, built from a JSON array of objects with
 * prefix and dns keys. saveServerList stores the raw JSON in the account user data when an account
 * exists, and then rebuilds the tree from it.
 */
package app.sip.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import app.sip.util.DnsTree;
import common.util.log.Logger;
import app.core.contacts.auth.AccountHelper;
import unique.packagename.VippieApplication;

public class SipServerListStore
{

	public DnsTree tree;

	public SipServerListStore()
	{
	}

	public void loadFromJson(String serverList)
	{
		// A fresh tree replaces the old one even for empty or null input, so an empty list clears
		// all mappings.
		this.tree = new DnsTree();

		if (!TextUtils.isEmpty(serverList))
		{
			try
			{
				JSONArray jsonMapping = new JSONArray(serverList);
				String prefix, dns;
				int i = 0;
				while (i < jsonMapping.length())
				{
					prefix = jsonMapping.getJSONObject(i).getString("prefix");
					dns = jsonMapping.getJSONObject(i).getString("dns");
					this.tree.add(prefix, dns);
					i++;
				}
			}

			catch (JSONException e)
			{
				// Entries added before the malformed one stay in the tree; later entries are lost.
				Logger.ErrorLogger.warn("Cannot parse servers from json", e);
			}
		}
	}

	public void saveServerList(String serverList)
	{
		Context context = VippieApplication.appContext;

		if (AccountHelper.hasAccount(context))
		{
			Account acct = AccountHelper.getAccount(context);
			AccountManager accountManager = AccountManager.get(context);
			accountManager.setUserData(acct, "sip.serverList", serverList);
		}

		this.loadFromJson(serverList);
	}



}
