/*
 * Backs a grid of bot cells from a fixed array and uses each position as its item id. getView
 * reuses a recycled cell when one is given and resets its icon to the launcher icon. It then
 * either turns the cell into the "add" cell, which opens BotTabListActivity, or fills in the name
 * and image. A bot cell opens SingleBotActivity with the bot as the "bot" extra on a tap. The
 * array reference is kept as given.
 */
package com.pridatec.android.sdk.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.BotTabListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.glide.GlideApp;
import com.pridatec.android.sdk.models.Bot;

import org.apache.commons.lang3.StringUtils;

/**
 * One cell per bot; a bot without a token is the "add" cell. A tap opens the bot (or the bot
 * list), a long press asks for the bot's deletion through the "bot.delete" broadcast.
 */
public class BotAdapter extends BaseAdapter {

    public enum ViewType {
        GRID
    }

    private final Context context;
    private final Bot[] bots;

    public BotAdapter(Context context, Bot[] bots, ViewType viewType) {
        this.context = context;
        this.bots = bots;
    }

    @Override
    public int getCount() {
        return bots.length;
    }

    @Override
    public Bot getItem(int position) {
        return bots[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell keeps its old listeners and icon, so every branch below sets both
        // listeners and the icon is reset first.
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_bot_grid, parent, false);
        Bot bot = bots[position];
        TextView name = cell.findViewById(R.id.bot_name);
        ImageView icon = cell.findViewById(R.id.bot_icon);
        // Reset before any image load, so a bot without an image url never keeps the picture of
        // the bot this cell showed before.
        icon.setImageResource(R.mipmap.ic_launcher);

        if (StringUtils.isEmpty(bot.getToken())) {
            name.setText(R.string.add_bot);
            cell.setOnClickListener(v -> context.startActivity(new Intent(context, BotTabListActivity.class)));
            // Clears a long-press handler left over from a bot cell this view showed before, so
            // the "add" cell cannot send "bot.delete".
            cell.setOnLongClickListener(null);
            return cell;
        }

        name.setText(bot.getDisplayName());
        // A bot with an empty or null image url keeps the launcher icon set above.
        if (!StringUtils.isEmpty(bot.getImageUrl())) {
            GlideApp.with(context).asBitmap().load(bot.getImageUrl()).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    icon.setImageBitmap(resource);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        }
        cell.setOnClickListener(v -> context.startActivity(new Intent(context, SingleBotActivity.class).putExtra("bot", bot)));
        // Returning true consumes the long press, so the tap listener does not fire as well.
        cell.setOnLongClickListener(v -> {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("bot.delete").putExtra("bot_token", bot.getToken()));
            return true;
        });
        return cell;
    }
}
