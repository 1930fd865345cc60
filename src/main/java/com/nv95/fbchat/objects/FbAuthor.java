/*
 * Fetches a user's public profile by nickname from the site's user_info endpoint and fills the
 * nickname, avatar, id and profile link from the JSON reply. postAjax does the form-encoded POST
 * and returns the body, or an empty string on failure. The constructor turns that failure into a
 * fallback profile.
 */
package com.nv95.fbchat.objects;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class FbAuthor {

    /**
     * The site's address; the system property fbchat.server points the app at another server.
     */
    public static final String SITE = System.getProperty("fbchat.server", "https://mobile.ficbook.net");


    public String id;
    public String avatar_path;
    public String nickname;
    public String link_to_profile;



    public FbAuthor(String _nick) {
        try {
            // Any failure lands in the catch, including an empty string from postAjax that fails
            // JSON parsing. It leaves only the given nick and an empty profile link.
            JSONObject jobj = new JSONObject(postAjax(SITE+"/ajax/user_info",new String []{"nickname",_nick}));
            nickname = jobj.getString("nickname");
            avatar_path = FixUrl(jobj.getString("avatar_path"));
            id = jobj.getString("id");
            link_to_profile = SITE+jobj.getString("link_to_profile");
        } catch (Exception e) {nickname=_nick;avatar_path=null;id=null;link_to_profile="";}
    }
    
    /**
     * post_data must alternate names and values. For example, {"nickname","bob"} becomes the body
     * "nickname=bob", with pairs joined by "&".
     */
    public static String postAjax(String url, String[] post_data) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15 * 1000);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestMethod("POST");
            con.setDoInput(true);

            if (post_data != null) {
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());

                String postdata = "";
                for (int i=0;i<post_data.length; i+=2) {
                    postdata += URLEncoder.encode(post_data[i],"UTF-8") + "=" + URLEncoder.encode(post_data[i+1],"UTF-8");
                    postdata += "&";
                }
                // Drops the trailing "&" added after the last pair.
                if (postdata.length()>1) postdata = postdata.substring(0, postdata.length()-1);
                wr.writeBytes(postdata);
                wr.flush();
                wr.close();
            }

            // Any status other than 200, and any IOException, yields "". Lines are joined without
            // newlines, which JSON tolerates.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String jsonString = "";
                String decodedString;
                while ((decodedString = reader.readLine()) != null) {
                    jsonString += decodedString;
                }
                reader.close();
                return jsonString;
            }
        } catch (IOException e) {
            return "";
        }
        return "";
    }

    /**
     * Percent-encodes only the last path segment, with spaces as %20: for example, ".../a b.png"
     * becomes ".../a%20b.png".
     */
    private static String FixUrl(String url) {
        int pos = url.lastIndexOf("/") + 1;
        String last = url.substring(pos);
        last = URLEncoder.encode(last).replace("+", "%20");
        return url.substring(0, pos) + last;

    }
}
