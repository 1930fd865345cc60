/*
 * Maps a fixed range of characters to numbered drawable resources and rewrites text so those
 * characters render as inline images.
 */
package com.nv95.fbchat.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.nv95.fbchat.R;

/**
 * Модуль работы со смайлами
 */
public class Emoji {

	public static final int count=120; //кол-во смайлов
	
	/**
	 * Characters map to ids counted up from 11799, and each id maps to a drawable named "e" plus
	 * id+1. For example, char 11800 gives id 1 and drawable e2.
	 */
	public static int getSmileId(char smileChar) {
        return smileChar - 11799;
    }
	
	public static char getSmileChar(int smileId) {
        return (char) (smileId + 11799);
    }

	public static Drawable getSmile(Context context, int smileId) {
		int resid=context.getResources().getIdentifier("e"+String.valueOf(smileId+1),"drawable",context.getPackageName());
		// getIdentifier returns 0 when no such drawable exists.
		if (resid==0) {
			return null;
		}
		return context.getResources().getDrawable(resid);
    }
	
	public static boolean isSmile(char c) {
		return ((c>=11799)&&(c<=11919));
	}
	
	/**
	 * Copies the text char by char. Each emoji char whose drawable resolves gets an ImageSpan over
	 * that char, sized smile_size square; all other chars stay plain.
	 */
	public static CharSequence smilify(Context context, CharSequence text) {
		SpannableStringBuilder out = new SpannableStringBuilder();
		for (int i = 0; i<text.length(); i++) {
			char c=text.charAt(i);
			out.append(c);
			if (Emoji.isSmile(c)) {
				Drawable smile = getSmile(context, Emoji.getSmileId(c));
				int smsize=context.getResources().getDimensionPixelSize(R.dimen.smile_size);
				if (smile!=null) {
					smile.setBounds(0, 0, smsize, smsize);
					out.setSpan(new ImageSpan(smile, DynamicDrawableSpan.ALIGN_BOTTOM), i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		return out;
	}
}
