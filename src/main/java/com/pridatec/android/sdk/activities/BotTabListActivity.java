/*
 * Screen listing the bots returned by BotService.getBotsByQuery with an empty query. The Retrofit
 * call runs asynchronously, and both callbacks move to the UI thread, where showBots fills a plain
 * text list with display names, or showError hides the progress indicator and shows a toast.
 * Clicking a row opens SingleBotActivity with the Bot at that position as the "bot" extra.
 */
package com.pridatec.android.sdk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.network.RetrofitInstance;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the bots the API's explore call offers; picking one opens its chat.
 */
public class BotTabListActivity extends BaseActivity {

    private ListView botList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bot_tab_list_activity);
        // parentAdLayout, progressIndicator and botService are fields inherited from BaseActivity,
        // assigned here.
        parentAdLayout = findViewById(R.id.parent_ad_layout);
        progressIndicator = findViewById(R.id.linear_progress_indicator);
        botList = findViewById(R.id.bot_list);

        botService = RetrofitInstance.getRetrofitInstance().create(BotService.class);
        // An empty query asks for the full explore list.
        botService.getBotsByQuery("").enqueue(new Callback<List<Bot>>() {
            @Override
            public void onResponse(Call<List<Bot>> call, Response<List<Bot>> response) {
                // The body is null on a non-success HTTP status, which is shown as the same error
                // as a network failure.
                List<Bot> bots = response.body();
                runOnUiThread(() -> {
                    if (bots != null) {
                        showBots(bots);
                    } else {
                        showError();
                    }
                });
            }

            @Override
            public void onFailure(Call<List<Bot>> call, Throwable t) {
                runOnUiThread(() -> showError());
            }
        });
    }

    private void showBots(List<Bot> bots) {
        progressIndicator.hide();
        List<String> names = new ArrayList<>();
        for (Bot bot : bots) {
            names.add(bot.getDisplayName());
        }
        botList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // Positions line up with the names list because both come from the same bots list in the
        // same order.
        botList.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, SingleBotActivity.class).putExtra("bot", bots.get(position))));
    }

    private void showError() {
        progressIndicator.hide();
        Toast.makeText(this, R.string.internet_error, Toast.LENGTH_SHORT).show();
    }
}
