/*
 * Shows every open canvas as a three-column grid of its cached bitmap, plus a trailing add cell,
 * reading DoodleContainerActivity's static list and cache directly. Tapping a thumbnail posts
 * ResetEditEvent and tapping the add cell posts AddEvent to the container, and then this screen
 * closes.
 */
package com.lh.doodle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hzw.doodle.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lh.doodle.event.AddEvent;
import com.lh.doodle.event.ImgManagerAdapter;
import com.lh.doodle.event.ResetEditEvent;

import org.greenrobot.eventbus.EventBus;

public class DoodleManagerActivity extends AppCompatActivity {

    private TextView mTvClose;
    private RecyclerView mRv;

    private ImgManagerAdapter managerAdapter;


    public static void start(Context context) {
        Intent intent = new Intent(context, DoodleManagerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doodle_manager);

        mTvClose = findViewById(R.id.tv_close);
        mRv = findViewById(R.id.rv_img);

        managerAdapter = new ImgManagerAdapter();
        mRv.setLayoutManager(new GridLayoutManager(this, 3));

        // Items follow list order, so a grid position equals a canvas index; a canvas with no
        // cached bitmap contributes a null item.
        for (DoodleFragment doodleFragment : DoodleContainerActivity.sDoodleFragmentList) {
            managerAdapter.getData().add(DoodleContainerActivity.sCacheBitmap.get(doodleFragment));
        }
        // 末尾的空项作为新增按钮
        managerAdapter.getData().add(null);
        // The add cell sits one past the last canvas, so its position never maps to a real list
        // index.
        mRv.setAdapter(managerAdapter);

        setListener();
    }

    private void setListener() {
        mTvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        managerAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                int id = view.getId();
                // The clicked position is the canvas index the container passes to
                // sDoodleFragmentList.get.
                if (id == R.id.iv_logo) {
                    // The container subscribes in MAIN mode and this post runs on the main thread,
                    // so EventBus runs its handler before the finish below.
                    EventBus.getDefault().post(new ResetEditEvent(position));

                    finish();
                } else if (id == R.id.fl_add) {
                    EventBus.getDefault().post(new AddEvent());

                    finish();
                }
            }
        });
    }

}
