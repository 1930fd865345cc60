/*
 * Shows a user's profile in a bottom sheet: the nickname right away, then the avatar and an
 * "about" text that load asynchronously. show(String) fills the views, which onCreateView must
 * already have created, then starts LoadTask. LoadTask downloads the profile page, extracts the
 * text and, on the UI thread, reveals a button that opens the full page. When a chat is given and
 * reports admin rights, a ban button opens a duration picker that calls the chat's bannhammer.
 */
package com.nv95.fbchat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nv95.fbchat.components.AvatarView;
import com.nv95.fbchat.objects.FbAuthor;

import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ProfileSheet extends BottomSheet implements View.OnClickListener{

    private AvatarView avatarView;
    private TextView textViewNickname;
    private TextView textViewInfo;
    private Button buttonBann;
    private Button buttonFull;
    /**
     * When null, the ban button is never made visible and banhammerDialog does nothing.
     */
    @Nullable
    private final FChat chat;
    /**
     * Written by show and read when the ban button is clicked, so the dialog always targets the
     * profile currently shown.
     */
    private String nickname;
    /**
     * Конструктор BottomSheet
     *
     * @param activity активность, к которой нужно приаттачить шторку
     */
    public ProfileSheet(Activity activity, @Nullable FChat chat) {
        super(activity);
        this.chat=chat;
    }

    @Override
    public View onCreateView() {
        // All view fields are assigned only here, so show(String) must not be called before this
        // has run.
        View v=View.inflate(activity,R.layout.sheet_profile,null);
        v.findViewById(R.id.button_close).setOnClickListener(this);
        avatarView= (AvatarView) v.findViewById(R.id.imageView_avatar);
        textViewNickname= (TextView) v.findViewById(R.id.textView_nickname);
        textViewInfo= (TextView) v.findViewById(R.id.textView_info);
        buttonBann= (Button) v.findViewById(R.id.button_bann);
        buttonFull= (Button) v.findViewById(R.id.button_full);

        avatarView.setSquare(false);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_close:
                close();
                break;
            case R.id.button_bann:
                banhammerDialog(nickname);
                break;
        }
    }

    public void show(String nickname){
        // The ban button is only revealed and given a listener for admins; it is not hidden again
        // on later calls.
        if (chat!=null && chat.isAdmin()){
            buttonBann.setVisibility(View.VISIBLE);
            buttonBann.setOnClickListener(ProfileSheet.this);
        }
        this.nickname=nickname;
        textViewNickname.setText(nickname);
        super.show();
        avatarView.setAvatarAsync(nickname);
        // A fresh task per call, since an AsyncTask instance can only be executed once.
        new LoadTask().execute(nickname);
    }

    private void banhammerDialog(final String usernick){
        if (chat!=null){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            String[] hours=activity.getResources().getStringArray(R.array.hours);
            // Matched to the picked list item by index, so choosing item 2 passes 24 to
            // bannhammer; the array must have as many items as this one.
            final int[] values={1,3,24,72,168};

            alertDialogBuilder.setItems(hours, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            chat.bannhammer(usernick,values[which]);
                            Toast.makeText(activity,
                                    "Пользователь "+usernick+" был забанен на "+activity.getResources().getStringArray(R.array.hours)[which],
                                    Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setCancelable(true)
                    .setTitle("Забанить "+usernick);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private class LoadTask extends AsyncTask<String,Void,String> {

        String link_to_profile;

        @Override
        protected String doInBackground(String... params) {
            String info=null;
            Document document;
            try {
                // Any failure from here through parsing skips the fallback below, so the task
                // returns null and the info text is cleared.
                FbAuthor author=new FbAuthor(params[0]);
                link_to_profile=author.link_to_profile;
                document = Jsoup.parse(new URL(link_to_profile).openStream(), "UTF-8", FbAuthor.SITE);
                try{
                    // Finds the first element whose own text contains the label, skips two
                    // siblings forward and turns that element's HTML into plain text. A missing
                    // label or sibling throws and lands in the fallback.
                    info=Html.fromHtml(document.getElementsContainingOwnText("О себе:").first().nextElementSibling().nextElementSibling().html()).toString().trim();
                }catch (Exception e){
                    info= "Нет информации";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return info;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            textViewInfo.setText(s);
            // Wired only after loading, so the button opens the link resolved in doInBackground.
            buttonFull.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(link_to_profile)));
                }
            });
            buttonFull.setVisibility(View.VISIBLE);
        }
    }
}
