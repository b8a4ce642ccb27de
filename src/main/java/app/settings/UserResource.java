/*
 * Parses a JSON "root" whose "resource" holds one user's record, or an array of them, into
 * UserResource objects appended to userResources. Each entry carries sets of ids for stamps, news,
 * coupons, timeline and tickets. The class serves as both the container and the element type:
 * parse is called on a container, and the entries it creates fill only their userId and id sets.
 * When parsing reaches the news, coupon or timeline keys, it also replaces the matching unread
 * sets in the shared RootActivityImpl.memberInfo. findByUserId looks entries up by number, and
 * resetUserResources and release clear state between uses.
 */
package app.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.gartador.rakuen.RootActivityImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.xml.XmlHandler;

import timber.log.Timber;

public class UserResource extends XmlHandler
{
    /**
     * Each instance, including every entry created by parse, gets its own empty list.
     */
    public UserResource()
    {
        userResources = new ArrayList();
    }

    public String getUserId()
    {
        return userId;
    }

    // 一致した最後の要素を返す
    public UserResource findByUserId(String s)
    {
        UserResource found = null;
        // Entries that are null or have no userId are skipped, and null is returned when nothing
        // matches.
        for(UserResource userresource : (ArrayList<UserResource>)userResources)
        {
            // Matches the same number, so the stored "0000123" is found by "123" but not by "1234000";
            // because the loop keeps going, the last matching entry in the list wins.
            if(userresource != null && userresource.getUserId() != null && userresource.getUserId().replaceFirst("^0+", "").equals(s.replaceFirst("^0+", "")))
                found = userresource;
        }
        return found;
    }

    /**
     * i selects the shape: 1 means "resource" is a single object, and any other value means it is
     * an array.
     */
    public void parse(JSONObject jsonobject, int i)
    {
        try
        {
            JSONObject root = jsonobject.getJSONObject("root");
            // getString returns the text form of whatever value is there, so an object or array
            // passes this check, and only an empty string makes parse return with nothing added.
            if(root.getString("resource").isEmpty())
                return;
            if(i == 1)
            {
                JSONObject resource = root.getJSONObject("resource");
                // The entry is appended before its fields are read. If a key such as "stamp" is
                // missing, the JSONException leaves the entry in the list holding whatever was
                // filled before the failure, with its remaining sets null.
                userResources.add(new UserResource());
                UserResource userresource = (UserResource)userResources.get(userResources.size() - 1);
                // In the single-object form, users_id is zero-padded to seven digits (45 becomes
                // "0000045"). The array form stores it as given, and findByUserId copes with both
                // by ignoring leading zeros.
                userresource.userId = String.format("%1$07d", Integer.valueOf(resource.getString("users_id")));
                if(!resource.getString("stamp").isEmpty())
                {
                    JSONObject stamp = resource.getJSONObject("stamp");
                    if(stamp.has("resource"))
                    {
                        // A JSON array such as [3,7,12] prints as "[3,7,12]", loses its brackets
                        // and splits into "3", "7" and "12". A single number 5 gives {"5"}. An
                        // empty array leaves one empty string in the set, because splitting ""
                        // yields [""].
                        String[] ids = String.valueOf(stamp.get("resource")).replaceAll("[\\[\\]]", "").split(",");
                        userresource.stamps = new HashSet(Arrays.asList(ids));
                    }
                    else
                    {
                        // A category object without "resource", and an empty category string, both
                        // give an empty set, so each set is filled whenever this entry parses
                        // without error.
                        userresource.stamps = new HashSet();
                    }
                }
                else
                {
                    userresource.stamps = new HashSet();
                }
                if(!resource.getString("news").isEmpty())
                {
                    JSONObject news = resource.getJSONObject("news");
                    if(news.has("resource"))
                    {
                        String[] ids = String.valueOf(news.get("resource")).replaceAll("[\\[\\]]", "").split(",");
                        userresource.news = new HashSet(Arrays.asList(ids));
                        // memberInfo receives its own set built from the same ids, so later
                        // changes to one set do not affect the other.
                        RootActivityImpl.memberInfo.unreadNewsIds = new HashSet(Arrays.asList(ids));
                    }
                    else
                    {
                        // Both empty-category paths also reset the shared unread news set, so a
                        // response with no news clears earlier unread ids.
                        RootActivityImpl.memberInfo.unreadNewsIds = new HashSet();
                        userresource.news = new HashSet();
                    }
                }
                else
                {
                    RootActivityImpl.memberInfo.unreadNewsIds = new HashSet();
                    userresource.news = new HashSet();
                }
                if(!resource.getString("coupon").isEmpty())
                {
                    JSONObject coupon = resource.getJSONObject("coupon");
                    if(coupon.has("resource"))
                    {
                        String[] ids = String.valueOf(coupon.get("resource")).replaceAll("[\\[\\]]", "").split(",");
                        userresource.coupons = new HashSet(Arrays.asList(ids));
                        RootActivityImpl.memberInfo.unreadCouponIds = new HashSet(Arrays.asList(ids));
                    }
                    else
                    {
                        RootActivityImpl.memberInfo.unreadCouponIds = new HashSet();
                        userresource.coupons = new HashSet();
                    }
                }
                else
                {
                    RootActivityImpl.memberInfo.unreadCouponIds = new HashSet();
                    userresource.coupons = new HashSet();
                }
                if(!resource.getString("timeline").isEmpty())
                {
                    JSONObject timelineObject = resource.getJSONObject("timeline");
                    if(timelineObject.has("resource"))
                    {
                        String[] ids = String.valueOf(timelineObject.get("resource")).replaceAll("[\\[\\]]", "").split(",");
                        userresource.timeline = new HashSet(Arrays.asList(ids));
                        RootActivityImpl.memberInfo.unreadTimelineIds = new HashSet(Arrays.asList(ids));
                    }
                    else
                    {
                        RootActivityImpl.memberInfo.unreadTimelineIds = new HashSet();
                        userresource.timeline = new HashSet();
                    }
                }
                else
                {
                    RootActivityImpl.memberInfo.unreadTimelineIds = new HashSet();
                    userresource.timeline = new HashSet();
                }
                // Stamps and tickets are stored only on the entry; memberInfo is not touched for
                // them.
                if(!resource.getString("ticket").isEmpty())
                {
                    JSONObject ticket = resource.getJSONObject("ticket");
                    if(ticket.has("resource"))
                    {
                        String[] ids = String.valueOf(ticket.get("resource")).replaceAll("[\\[\\]]", "").split(",");
                        userresource.tickets = new HashSet(Arrays.asList(ids));
                    }
                    else
                    {
                        userresource.tickets = new HashSet();
                    }
                }
                else
                {
                    userresource.tickets = new HashSet();
                }
            }
            else
            {
                // For an array, every element becomes its own entry. Each one overwrites the
                // shared unread news, coupon and timeline sets, so those end up holding only the
                // last element's ids.
                JSONArray resources = root.getJSONArray("resource");
                // An empty array adds no entries and leaves memberInfo unchanged.
                for(int index = 0; index < resources.length(); index++)
                {
                    userResources.add(new UserResource());
                    UserResource userresource1 = (UserResource)userResources.get(userResources.size() - 1);
                    JSONObject jsonobject2 = resources.getJSONObject(index);
                    // No padding here: users_id is kept as the string sent in the response.
                    userresource1.userId = jsonobject2.getString("users_id");
                    if(!jsonobject2.getString("stamp").isEmpty())
                    {
                        JSONObject stamp = jsonobject2.getJSONObject("stamp");
                        if(stamp.has("resource"))
                        {
                            String[] ids = String.valueOf(stamp.get("resource")).replaceAll("[\\[\\]]", "").split(",");
                            userresource1.stamps = new HashSet(Arrays.asList(ids));
                        }
                        else
                        {
                            userresource1.stamps = new HashSet();
                        }
                    }
                    else
                    {
                        userresource1.stamps = new HashSet();
                    }
                    if(!jsonobject2.getString("news").isEmpty())
                    {
                        JSONObject news = jsonobject2.getJSONObject("news");
                        if(news.has("resource"))
                        {
                            String[] ids = String.valueOf(news.get("resource")).replaceAll("[\\[\\]]", "").split(",");
                            userresource1.news = new HashSet(Arrays.asList(ids));
                            RootActivityImpl.memberInfo.unreadNewsIds = new HashSet(Arrays.asList(ids));
                        }
                        else
                        {
                            RootActivityImpl.memberInfo.unreadNewsIds = new HashSet();
                            userresource1.news = new HashSet();
                        }
                    }
                    else
                    {
                        RootActivityImpl.memberInfo.unreadNewsIds = new HashSet();
                        userresource1.news = new HashSet();
                    }
                    if(!jsonobject2.getString("coupon").isEmpty())
                    {
                        JSONObject coupon = jsonobject2.getJSONObject("coupon");
                        if(coupon.has("resource"))
                        {
                            String[] ids = String.valueOf(coupon.get("resource")).replaceAll("[\\[\\]]", "").split(",");
                            userresource1.coupons = new HashSet(Arrays.asList(ids));
                            RootActivityImpl.memberInfo.unreadCouponIds = new HashSet(Arrays.asList(ids));
                        }
                        else
                        {
                            RootActivityImpl.memberInfo.unreadCouponIds = new HashSet();
                            userresource1.coupons = new HashSet();
                        }
                    }
                    else
                    {
                        RootActivityImpl.memberInfo.unreadCouponIds = new HashSet();
                        userresource1.coupons = new HashSet();
                    }
                    if(!jsonobject2.getString("timeline").isEmpty())
                    {
                        JSONObject timelineObject = jsonobject2.getJSONObject("timeline");
                        if(timelineObject.has("resource"))
                        {
                            String[] ids = String.valueOf(timelineObject.get("resource")).replaceAll("[\\[\\]]", "").split(",");
                            userresource1.timeline = new HashSet(Arrays.asList(ids));
                            RootActivityImpl.memberInfo.unreadTimelineIds = new HashSet(Arrays.asList(ids));
                        }
                        else
                        {
                            RootActivityImpl.memberInfo.unreadTimelineIds = new HashSet();
                            userresource1.timeline = new HashSet();
                        }
                    }
                    else
                    {
                        RootActivityImpl.memberInfo.unreadTimelineIds = new HashSet();
                        userresource1.timeline = new HashSet();
                    }
                    if(!jsonobject2.getString("ticket").isEmpty())
                    {
                        JSONObject ticket = jsonobject2.getJSONObject("ticket");
                        if(ticket.has("resource"))
                        {
                            String[] ids = String.valueOf(ticket.get("resource")).replaceAll("[\\[\\]]", "").split(",");
                            userresource1.tickets = new HashSet(Arrays.asList(ids));
                        }
                        else
                        {
                            userresource1.tickets = new HashSet();
                        }
                    }
                    else
                    {
                        userresource1.tickets = new HashSet();
                    }
                }
            }
        }
        catch(JSONException e)
        {
            // Only JSONException is caught, and it is logged at debug level; entries already added
            // stay in the list.
            Timber.d(e, "Exception occurred:");
        }
    }

    public void resetUserResources()
    {
        // The old list is emptied before being replaced, so anyone still holding it sees it
        // cleared. A list set to null by release is also replaced here.
        if(userResources != null && userResources.size() != 0)
            userResources.clear();
        userResources = new ArrayList();
    }

    /**
     * Clears this object's own fields: strings become empty, and sets and the entry list are
     * emptied and set to null. Entries in the list are dropped, but their own fields are not
     * released.
     */
    public void release()
    {
        userId = "";
        spareText1 = "";
        spareText2 = "";
        spareText3 = "";
        spareText4 = "";
        spareText5 = "";
        if(stamps != null)
        {
            stamps.clear();
            stamps = null;
        }
        if(news != null)
        {
            news.clear();
            news = null;
        }
        if(coupons != null)
        {
            coupons.clear();
            coupons = null;
        }
        if(timeline != null)
        {
            timeline.clear();
            timeline = null;
        }
        if(tickets != null)
        {
            tickets.clear();
            tickets = null;
        }
        // After this, parse cannot add entries until resetUserResources supplies a new list.
        if(userResources != null)
        {
            userResources.clear();
            userResources = null;
        }
    }

    public String userId;
    public Set stamps;
    public Set news;
    public Set coupons;
    public Set timeline;
    public Set tickets;
    /**
     * Used on the container; each entry holds its own empty list from the constructor.
     */
    public ArrayList userResources;
    public String spareText1;
    public String spareText2;
    public String spareText3;
    public String spareText4;
    public String spareText5;
}
