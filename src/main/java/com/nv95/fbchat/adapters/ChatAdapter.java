/*
 * Binds a list of ChatMessage objects to chat rows in a ListView. The user's own messages use a
 * mirrored layout, and all other messages use the normal one. getView reuses a recycled row
 * through the ViewHolder stored in its tag. It inflates a fresh row when no row is passed in, or
 * when the recycled row was built for the other direction. The night theme and time display flags
 * are cached by updateSettings, which the constructor calls; it must be called again for later
 * settings changes to take effect.
 */
package com.nv95.fbchat.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nv95.fbchat.R;
import com.nv95.fbchat.SettingsActivity;
import com.nv95.fbchat.components.AvatarView;
import com.nv95.fbchat.components.BubbleDrawable;
import com.nv95.fbchat.objects.ChatMessage;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {

	/**
	 * Этот класс нужен, чтобы сохранять ссылки на сгенерированные View-компоненты
	 * и не дёргать каждый раз метод ListView - findViewById который весьма ресурсоёмкий во время прорисовки списка
	 */
    private static class ViewHolder{
        BubbleDrawable bubbleDrawable;
        TextView textViewUser;
        TextView textViewMessage;
        TextView textViewTime;
        AvatarView avatarView;
        LinearLayout blockMsg;
        
        //мета
        int _position;
        /**
         * Direction the row was inflated for. getView compares it with msg.isMy to decide whether
         * the recycled row can be reused or must be replaced.
         */
        boolean _isRtl;
    }
    
    private LayoutInflater inflater;
    /**
     * Stored as the caller's own list reference, so messages the caller adds to it show up once
     * the adapter is told the data changed.
     */
    private ArrayList<ChatMessage> list;
    private View.OnClickListener avatarClickListener;
    /**
     * Cached copies of the settings flags, refreshed only by updateSettings.
     */
    private boolean night;
    private boolean time;
    
    public ChatAdapter(Context context, ArrayList<ChatMessage> objects, View.OnClickListener avatarClickListener){
        inflater = LayoutInflater.from(context);
        this.avatarClickListener = avatarClickListener;
        list = objects;
        updateSettings();
    }
    
    /**
     * Rows already on screen keep their old colors and time visibility until the list rebinds
     * them.
     */
    public void updateSettings() {
    	SettingsActivity.Settings settings = SettingsActivity.getSettings(inflater.getContext());
    	night = settings.nightTheme;
    	time = settings.showTime;
	}
    
    @Override
    public int getCount() {
        return list.size();
    }
    
    @Override
    public ChatMessage getItem(int position) {
        return list.get(position);
    }
    
    
    @Override
    public boolean hasStableIds(){
        return true;
    }
    
    /**
     * Row ids come straight from the message id, so each message needs a unique, unchanging id for
     * hasStableIds to hold.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
        final ChatMessage msg = getItem(position);
        //если вью не передано, то создаём новую и прикрепляем к ней хранилище для ссылок
		if (convertView == null) {
        	// Own messages (isMy true) get the right-to-left layout, which places the bubble and
        	// avatar on the opposite side.
        	convertView = inflater.inflate(msg.isMy ? R.layout.item_message_rtl : R.layout.item_message, null);
			holder = new ViewHolder();
			holder.textViewMessage = (TextView) convertView.findViewById(R.id.textView_msg);
			holder.textViewUser = (TextView) convertView.findViewById(R.id.textView_user);
			holder.textViewTime = (TextView) convertView.findViewById(R.id.textView_time);
			holder.avatarView = (AvatarView) convertView.findViewById(R.id.imageView_avatar);
			holder.blockMsg = (LinearLayout) convertView.findViewById(R.id.block_msg);
	        holder.bubbleDrawable = new BubbleDrawable();
	        
			holder.avatarView.setOnClickListener(avatarClickListener);
			// The holder keeps this drawable, so each rebind only recolors and flips it instead of
			// creating a new one.
			holder.blockMsg.setBackgroundDrawable(holder.bubbleDrawable);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			//направление сообщения отличается от того, что используется этом View,
			//надо перерисовать всё с другим layout
			if (holder._isRtl != msg.isMy) {
				convertView = inflater.inflate(msg.isMy ? R.layout.item_message_rtl : R.layout.item_message, null);
				holder = new ViewHolder();
				holder.textViewMessage = (TextView) convertView.findViewById(R.id.textView_msg);
				holder.textViewUser = (TextView) convertView.findViewById(R.id.textView_user);
				holder.textViewTime = (TextView) convertView.findViewById(R.id.textView_time);
				holder.avatarView = (AvatarView) convertView.findViewById(R.id.imageView_avatar);
				holder.blockMsg = (LinearLayout) convertView.findViewById(R.id.block_msg);
		        holder.bubbleDrawable = new BubbleDrawable();
		        
				holder.avatarView.setOnClickListener(avatarClickListener);
				holder.blockMsg.setBackgroundDrawable(holder.bubbleDrawable);
				
				convertView.setTag(holder);
			}
		}
		//заполняем содержимое сообщения
		holder.bubbleDrawable.setColor(BubbleDrawable.colorFromString(msg.usernick, night));
		holder._isRtl = msg.isMy;
        holder.bubbleDrawable.setRtl(msg.isMy);
        holder.textViewMessage.setTypeface(msg.isBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.textViewUser.setText(msg.usernick);
        if (time) {
            holder.textViewTime.setVisibility(View.VISIBLE);
        	holder.textViewTime.setText(msg.time);
        } else {
        	// GONE rather than INVISIBLE, so the hidden time takes no space in the row.
        	holder.textViewTime.setVisibility(View.GONE);
        }
        holder.textViewMessage.setText(msg.message);
        
        holder.avatarView.setAvatarAsync(msg.usernick);
        
        //данные для анимации появления
        holder._isRtl = msg.isMy;
        holder._position = position;
		//анимация появления сообщения
		if (msg.anim) {
			// The flag is cleared before the position check, so a message that is not the last one
			// when first drawn never animates later.
			msg.anim = false;
			// Only the newest message animates: in a list of 10 messages, only position 9
			// qualifies.
			if (position == getCount() - 1) {
				animate(holder);
			}
		}
		return convertView;
	}

	/**
	 * Анимация появления плашки сообщения
	 * @param holder view holder for animated item
	 */
	private void animate(ViewHolder holder) {
		AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
		
		AlphaAnimation alphaAnimation=new AlphaAnimation(0f, 1f);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setDuration(200);
        alphaAnimation.setInterpolator(interpolator);
		
		// Pivot is relative to the bubble itself: isMy gives (1,1), the bottom-right corner, and
		// others get (0,0), the top-left, so the bubble grows from its own side.
		float animPosition = holder._isRtl ? 1f : 0f;
        final ScaleAnimation animationScale = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, animPosition, Animation.RELATIVE_TO_SELF, animPosition);
        alphaAnimation.setRepeatCount(0);
        animationScale.setDuration(200);
        animationScale.setInterpolator(interpolator);
        
        // Both animations last 200 ms: the avatar fades in while the bubble scales up.
        holder.avatarView.startAnimation(alphaAnimation);
        holder.blockMsg.startAnimation(animationScale);
	}
}
