/*
 * Receives the group message info HTTP response and turns each JSON entry into a MemberInfo. It
 * splits them into a read list and a delivered-but-unread list, which the fragment renders into
 * two separate cards.
 */
package app.messages.info;

import android.content.Context;
import android.util.Log;

import com.netlive.pbx.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.http.request.HttpRequestTask;
import unique.packagename.http.HttpActionResponse;

public class GroupMessageInfoCallback extends HttpRequestTask {

  private final GroupMessageInfoFragment fragment;


  public GroupMessageInfoCallback(GroupMessageInfoFragment fragment, Context context) {
    super(context);
    this.fragment = fragment;
  }

  @Override
  public void onResult(HttpActionResponse response) {
    // Results are dropped on failure or when the fragment is no longer added, so no views are
    // touched after detachment.
    if (response.getStatus() == HttpActionResponse.Status.OK && fragment.isAdded()) {
      try {
        final JSONArray array = (JSONArray) response.getData();
        final List<GroupMessageInfoFragment.MemberInfo> members = new ArrayList<>();
        // A null array still leads to both cards being populated, with empty lists.
        if (array != null) {
          for (int i = 0; i < array.length(); i++) {
            members.add(fragment.new MemberInfo(array.getJSONObject(i)));
          }
        }
        // Nothing is rendered while the fragment's groupMembers is empty.
        if (!fragment.groupMembers.isEmpty()) {
          fragment.populateMemberList(filterReadMembers(members), R.id.messages_readby_cardview, R.id.messages_gc_readby_rows);
          fragment.populateMemberList(filterDeliveredMembers(members), R.id.messages_deliveredto_cardview, R.id.messages_gc_deliveredto_rows);
        }
      } catch (JSONException | ParseException e) {
        // A parse error in any single entry abandons the whole response and leaves both cards
        // untouched.
        Log.e("GcEventDetailsDataFragm", "Parse groupchat message info failed", e);
      }
    }
  }

  private List<GroupMessageInfoFragment.MemberInfo> filterDeliveredMembers(final List<GroupMessageInfoFragment.MemberInfo> members) {
    List<GroupMessageInfoFragment.MemberInfo> filtered = new ArrayList<>();
    for (GroupMessageInfoFragment.MemberInfo mi: members) {
      // Members who have read are excluded here, so each member lands in at most one of the two
      // lists.
      if (mi.hasConfirmed() && !mi.hasRead()) {
        filtered.add(mi);
      }
    }
    return filtered;
  }

  private List<GroupMessageInfoFragment.MemberInfo> filterReadMembers(final List<GroupMessageInfoFragment.MemberInfo> members) {
    List<GroupMessageInfoFragment.MemberInfo> filtered = new ArrayList<>();
    for (GroupMessageInfoFragment.MemberInfo mi: members) {
      if (mi.hasRead()) {
        filtered.add(mi);
      }
    }
    return filtered;
  }
}
