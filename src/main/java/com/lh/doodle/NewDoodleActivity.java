/*
 * Loads one image, passed either as a file path or as a base64 string, into a doodle canvas, and
 * saves the edited result as a JPEG whose outcome is returned to the caller as an ImageData
 * result. A horizontal tool bar of seven fixed-position entries switches the pen, runs undo and
 * redo, opens the brush, eraser and background dialogs, and toggles edit mode. Those dialogs do
 * not return values directly; they post BrushEvent, EraserEvent and SelectBgEvent through
 * EventBus, and the onEvent handlers apply them on the main thread. Per-pen sizes live in
 * mPenSizeMap, which onReady seeds and which the tool handlers and dialogs read back. The
 * DoodleView subclass and the selection listener keep the undo and redo highlights, the edit mode
 * and the saved pen state in step with the items on the canvas.
 */
package com.lh.doodle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.forward.androids.utils.ImageUtils;
import cn.forward.androids.utils.Util;
import cn.hzw.doodle.DoodleBitmap;
import cn.hzw.doodle.DoodleColor;
import cn.hzw.doodle.DoodleOnTouchGestureListener;
import cn.hzw.doodle.DoodleParams;
import cn.hzw.doodle.DoodlePen;
import cn.hzw.doodle.DoodleShape;
import cn.hzw.doodle.DoodleText;
import cn.hzw.doodle.DoodleTouchDetector;
import cn.hzw.doodle.DoodleView;
import cn.hzw.doodle.IDoodleListener;
import cn.hzw.doodle.R;
import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodleItem;
import cn.hzw.doodle.core.IDoodleItemListener;
import cn.hzw.doodle.core.IDoodlePen;
import cn.hzw.doodle.core.IDoodleSelectableItem;
import cn.hzw.doodle.core.IDoodleTouchDetector;
import cn.hzw.doodle.dialog.DialogController;
import cn.hzw.doodle.imagepicker.ImageSelectorView;
import cn.hzw.doodle.util.DoodleResetParams;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lh.doodle.dialog.BrushDialog;
import com.lh.doodle.dialog.BrushParams;
import com.lh.doodle.dialog.EraserDialog;
import com.lh.doodle.dialog.SelectBgDialog;
import com.lh.doodle.event.BrushEvent;
import com.lh.doodle.event.EraserEvent;
import com.lh.doodle.event.SelectBgEvent;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewDoodleActivity extends AppCompatActivity {
    /**
     * The text, mosaic and bitmap defaults are multiplied by the canvas unit size in onReady to
     * seed the sizes of those pens.
     */
    public static final int DEFAULT_TEXT_SIZE = 18;
    public static final int DEFAULT_MOSAIC_SIZE = 20;
    public static final int DEFAULT_BITMAP_SIZE = 80;
    /**
     * Intent extra keys; when both extras are present, the base64 image is decoded after the path
     * image and replaces it.
     */
    private static final String IMG_BASE64 = "imgBase64";
    private static final String IMG_PATH = "imgPath";
    private IDoodle mDoodle;
    private DoodleParams mDoodleParams;
    private DoodleView mDoodleView;
    private FrameLayout mFrameLayout;
    private RecyclerView mRvFun;
    private FunAdapter mFunAdapter;
    private Button mBtnSave;
    /**
     * Size per pen; onReady fills it, and every lookup goes through requireNonNull, so a pen
     * absent from the map throws NullPointerException.
     */
    private final Map<IDoodlePen, Float> mPenSizeMap = new HashMap<>();
    private ImageView mIvBack;
    private ImageView mIvAdd;
    /**
     * Paint color kept without the alpha blend, so showBrushDialog can reopen the dialog with the
     * plain color while the alpha travels separately.
     */
    private int mOriginalColor;
    /**
     * 255 is fully opaque; BrushEvent overwrites it with the alpha the user chose.
     */
    private int mOriginalAlpha = 255;
    private DoodleOnTouchGestureListener mTouchGestureListener;
    private String mImagePath;
    private String mImageBase64;

    /**
     * Launches with plain startActivity and only the path extra; startByBase64 below does the same
     * with the base64 extra.
     */
    public static void startByPath(Context context, String imagePath) {
        Intent intent = new Intent(context, NewDoodleActivity.class);
        intent.putExtra(IMG_PATH, imagePath);
        context.startActivity(intent);
    }

    public static void startByBase64(Context context, String imgBase64) {
        Intent intent = new Intent(context, NewDoodleActivity.class);
        intent.putExtra(IMG_BASE64, imgBase64);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any dialog can be shown so that the onEvent handlers receive every
        // dialog result; onDestroy unregisters.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_new_doodle);
        mIvAdd = findViewById(R.id.iv_add);
        mIvBack = findViewById(R.id.iv_back);
        mBtnSave = findViewById(R.id.btn_save);
        if (getIntent().hasExtra(IMG_PATH)) {
            mImagePath = getIntent().getStringExtra(IMG_PATH);
        }
        if (getIntent().hasExtra(IMG_BASE64)) {
            mImageBase64 = getIntent().getStringExtra(IMG_BASE64);
        }
        // finish() only schedules closing, so the rest of onCreate still runs; initDoodle then
        // returns early because no bitmap can be built.
        if (TextUtils.isEmpty(mImagePath) && TextUtils.isEmpty(mImageBase64)) {
            ToastUtils.showShort("没有图片数据");
            finish();
        }
        mRvFun = findViewById(R.id.rv_fun);
        mFrameLayout = findViewById(R.id.fl_container);
        // initFunData must fill the adapter before the icon width is computed below, because that
        // width depends on the entry count.
        mFunAdapter = new FunAdapter();
        initFunData();
        initRecyclerView();
        initDoodle();
        setListener();
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mIvAdd.getLayoutParams();
        // The bar is split into one slot per tool plus one for the add icon; for example a 1080 px
        // screen with 16 dp = 48 px and seven tools gives (1080 - 48) / 8 = 129 px for both width
        // and height.
        layoutParams.width = (ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(16)) / (mFunAdapter.getData().size() + 1);
        layoutParams.height = (ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(16)) / (mFunAdapter.getData().size() + 1);
        mIvAdd.setLayoutParams(layoutParams);
    }

    /**
     * Back closes without saving; save asks the view to render, and the result arrives in the
     * listener's onSaved.
     */
    private void setListener() {
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoodleView.save();
            }
        });
    }

    /**
     * Insertion order fixes the positions the rest of the class hard-codes: 0 brush, 1 eraser, 2
     * undo, 3 redo, 4 foreground image, 5 background, 6 edit. Reordering requires changing the
     * indices in the click handler, the view wrapper, selectImg and the SelectBgEvent handler.
     * Brush starts selected because onReady makes the brush the initial pen.
     */
    private void initFunData() {
        FunVO brush = new FunVO();
        brush.setSelect(true);
        brush.setSelectResId(R.mipmap.icon_paint_select);
        brush.setUnSelectResId(R.mipmap.icon_paint_normal);
        mFunAdapter.getData().add(brush);
        FunVO eraser = new FunVO();
        eraser.setSelectResId(R.mipmap.icon_eraser_select);
        eraser.setUnSelectResId(R.mipmap.icon_eraser_normal);
        mFunAdapter.getData().add(eraser);
        FunVO undo = new FunVO();
        undo.setSelectResId(R.mipmap.icon_back_select);
        undo.setUnSelectResId(R.mipmap.icon_back_normal);
        mFunAdapter.getData().add(undo);
        FunVO redo = new FunVO();
        redo.setSelectResId(R.mipmap.icon_forward_select);
        redo.setUnSelectResId(R.mipmap.icon_forward_normal);
        mFunAdapter.getData().add(redo);
        FunVO foreground = new FunVO();
        foreground.setSelectResId(R.mipmap.icon_foregroud_select);
        foreground.setUnSelectResId(R.mipmap.icon_foregroud_normal);
        mFunAdapter.getData().add(foreground);
        FunVO background = new FunVO();
        background.setSelectResId(R.mipmap.icon_backgroud_select);
        background.setUnSelectResId(R.mipmap.icon_backgroud_normal);
        mFunAdapter.getData().add(background);
        FunVO change = new FunVO();
        change.setSelectResId(R.mipmap.icon_edit_select);
        change.setUnSelectResId(R.mipmap.icon_edit_normal);
        mFunAdapter.getData().add(change);
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mRvFun.setLayoutManager(layoutManager);
        mRvFun.setAdapter(mFunAdapter);
        mFunAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Tapping any tool other than edit leaves edit mode and clears the edit highlight;
                // the wrapper's setEditMode ignores the call when already out of edit mode.
                if (position != 6) {
                    mDoodleView.setEditMode(false);
                    mFunAdapter.getData().get(6).setSelect(false);
                    mFunAdapter.notifyDataSetChanged();
                }
                // Undo, redo and edit are actions rather than modes, so they do not take the
                // single mode highlight; changeSelectState clears every other flag, including undo
                // and redo, which are recomputed at the end.
                if (position != 2 && position != 3 && position != 6) {
                    FunVO funVO = mFunAdapter.getData().get(position);
                    funVO.setSelect(true);
                    changeSelectState(funVO);
                }
                switch (position) {
                    case 0:
                        // The brush pen is not set here; the change happens when the dialog posts
                        // a BrushEvent.
                        showBrushDialog();
                        break;
                    case 1:
                        // The eraser is applied at once with its stored size, then the dialog
                        // opens with that size and the current scale; an adjusted size comes back
                        // as an EraserEvent.
                        mDoodle.setPen(DoodlePen.ERASER);
                        mDoodle.setShape(DoodleShape.HAND_WRITE);
                        mDoodle.setSize(Objects.requireNonNull(mPenSizeMap.get(DoodlePen.ERASER)).intValue());
                        EraserDialog.showDialog(getSupportFragmentManager(),
                                Objects.requireNonNull(mPenSizeMap.get(DoodlePen.ERASER)).intValue(), mDoodleView.getCenterScale());
                        break;
                    case 2:
                        mDoodleView.undo();
                        break;
                    case 3:
                        // Re-applies a single undone step.
                        mDoodleView.redo(1);
                        break;
                    case 4:
                        // Only selects the bitmap pen; a later tap on the canvas reaches
                        // onCreateSelectableItem, which opens the gallery through selectImg.
                        mDoodle.setPen(DoodlePen.BITMAP);
                        mDoodle.setSize(Objects.requireNonNull(mPenSizeMap.get(DoodlePen.BITMAP)).intValue());
                        break;
                    case 5:
                        // Also switches to the bitmap pen; the chosen background is applied when
                        // SelectBgDialog posts a SelectBgEvent.
                        mDoodle.setPen(DoodlePen.BITMAP);
                        mDoodle.setSize(Objects.requireNonNull(mPenSizeMap.get(DoodlePen.BITMAP)).intValue());
                        // 这里是让选取的图片作为背景
                        SelectBgDialog selectBgDialog = new SelectBgDialog();
                        selectBgDialog.show(getSupportFragmentManager(), SelectBgDialog.class.getSimpleName());
                        break;
                    case 6:
                        // Flips the mode and makes the highlight mirror the view's actual state
                        // rather than the previous flag.
                        mDoodleView.setEditMode(!mDoodleView.isEditMode());
                        mFunAdapter.getData().get(6).setSelect(mDoodleView.isEditMode());
                        mFunAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                // Undo and redo highlights mean "available" and are rebuilt after every tap; for
                // example, undoing the only drawn item gives item count 0 and redo count 1, so
                // undo turns off and redo turns on.
                mFunAdapter.getData().get(3).setSelect(mDoodleView.getRedoItemCount() > 0);
                mFunAdapter.getData().get(2).setSelect(mDoodleView.getItemCount() > 0);
                mFunAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds the bitmap, creates the canvas view with its save and ready callbacks, attaches the
     * touch handling and adds the view to the container.
     */
    private void initDoodle() {
        mDoodleParams = new DoodleParams();
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(mImagePath)) {
            bitmap = ImageUtils.createBitmapFromPath(mImagePath, this);
        }
        if (!TextUtils.isEmpty(mImageBase64)) {
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, which lands in
                // the catch below and shows the error dialog.
                byte[] decodedBytes = Base64.decode(mImageBase64, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                // A null bitmap without an exception means the bytes decoded to no image.
                if (bitmap == null) {
                    showBase64Dialog("Base64数据太大了");
                }
            } catch (Exception e) {
                showBase64Dialog("Base64数据异常");
            }
        }
        // Without a bitmap no view is created; if a dialog was shown, its button closes the
        // activity.
        if (bitmap == null) {
            return;
        }
        // 涂鸦颜色
        mDoodleParams.mPaintColor = ContextCompat.getColor(this, R.color.red);
        // Remembered as the unblended base color that showBrushDialog hands to the brush dialog.
        mOriginalColor = mDoodleParams.mPaintColor;
        // 初始化DoodleView
        mDoodleView = new DoodleViewWrapper(this, bitmap, mDoodleParams.mOptimizeDrawing, new IDoodleListener() {
            @Override
            public void onSaved(IDoodle doodle, Bitmap bitmap, Runnable callback) {
                File file;
                File dir;
                String savePath = mDoodleParams.mSavePath;
                boolean isDir = mDoodleParams.mSavePathIsDir;
                // Three target forms: no save path gives DCIM/Doodle/<current millis>.jpg on
                // external storage; a directory path gives <savePath>/<current millis>.jpg;
                // otherwise the path is the file itself and its parent is created.
                if (TextUtils.isEmpty(savePath)) {
                    File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
                    dir = new File(dcim, "Doodle");
                    file = new File(dir, System.currentTimeMillis() + ".jpg");
                } else {
                    if (isDir) {
                        dir = new File(savePath);
                        file = new File(dir, System.currentTimeMillis() + ".jpg");
                    } else {
                        file = new File(savePath);
                        dir = file.getParentFile();
                    }
                }

                // Creates any missing folders; if the folder still cannot be used, opening the
                // stream fails and the error branch reports it.
                dir.mkdirs();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // A false result means the JPEG was not fully written, which is reported as a
                    // failure below.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos)) {
                        throw new IOException("JPEG compression failed");
                    }
                    // 把文件插入到系统图库
                    ImageUtils.addImage(getContentResolver(), file.getAbsolutePath());
                    // On success the saved file's path and name go back under the "data" extra,
                    // and the activity closes.
                    ImageData imageData = new ImageData();
                    imageData.setPath(file.getAbsolutePath());
                    imageData.setName(file.getName());
                    imageData.setSuccess(true);
                    imageData.setMessage("导出成功");
                    Intent intent = new Intent();
                    intent.putExtra("data", imageData);
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failure is also returned with RESULT_OK, so callers must read the success
                    // flag and message in ImageData rather than the result code.
                    ImageData imageData = new ImageData();
                    imageData.setPath(file.getAbsolutePath());
                    imageData.setName(file.getName());
                    imageData.setSuccess(false);
                    imageData.setMessage("导出失败" + e.getMessage());
                    Intent intent = new Intent();
                    intent.putExtra("data", imageData);
                    setResult(RESULT_OK, intent);
                    finish();
                    onError(-2, e.getMessage());
                } finally {
                    // Closes the stream after either outcome.
                    Util.closeQuietly(fos);
                }
            }

            @Override
            public void onReady(IDoodle doodle) {
                // Size preference: unit size from params times the canvas unit size, then the
                // pixel size from params, then the view's current size; for example mPaintUnitSize
                // 6 with unit size 2 gives 12, while 0 skips to mPaintPixelSize.
                float penSize = mDoodleParams.mPaintUnitSize > 0 ? mDoodleParams.mPaintUnitSize * mDoodle.getUnitSize() : 0;
                if (penSize <= 0) {
                    penSize = mDoodleParams.mPaintPixelSize > 0 ? mDoodleParams.mPaintPixelSize : mDoodle.getSize();
                }
                mDoodle.setSize(penSize);
                // 初始化笔
                mDoodle.setPen(DoodlePen.BRUSH);
                mDoodle.setShape(DoodleShape.HAND_WRITE);
                mDoodle.setColor(new DoodleColor(mDoodleParams.mPaintColor));
                mDoodle.setZoomerScale(mDoodleParams.mZoomerScale);
                // 是否支持缩放item
                mTouchGestureListener.setSupportScaleItem(mDoodleParams.mSupportScaleItem);
                // Seeds every pen the tool handlers look up; the eraser starts at the brush size,
                // and with unit size 2 text becomes 36, mosaic 40 and bitmap 160.
                mPenSizeMap.put(DoodlePen.BRUSH, mDoodle.getSize());
                mPenSizeMap.put(DoodlePen.MOSAIC, mDoodle.getUnitSize() * DEFAULT_MOSAIC_SIZE);
                mPenSizeMap.put(DoodlePen.ERASER, mDoodle.getSize());
                mPenSizeMap.put(DoodlePen.TEXT, mDoodle.getUnitSize() * DEFAULT_TEXT_SIZE);
                mPenSizeMap.put(DoodlePen.BITMAP, mDoodle.getUnitSize() * DEFAULT_BITMAP_SIZE);
            }

            // Closes the activity; the save failure path calls it after setting the failure
            // result.
            public void onError(int errorType, String msg) {
                finish();
            }
        });
        // mDoodle and mDoodleView are the same object; the interface reference is used for pen,
        // color and size state.
        mDoodle = mDoodleView;
        // 涂鸦的触摸事件处理类
        mTouchGestureListener = new DoodleOnTouchGestureListener(mDoodleView,
                new DoodleOnTouchGestureListener.ISelectionListener() {
                    // Drawing state saved when an item is first selected, null when nothing is
                    // saved; moving the selection from item to item keeps the first saved values
                    // because only null fields are filled.
                    IDoodlePen mLastPen = null;
                    IDoodleColor mLastColor = null;
                    Float mSize = null;

                    // On selection, enters edit mode and copies the item's pen, color and size
                    // into the canvas state; on deselection, restores the saved state once no item
                    // remains selected.
                    @Override
                    public void onSelectedItem(IDoodle doodle, IDoodleSelectableItem selectableItem, boolean selected) {
                        // 选中item
                        if (selected) {
                            // 选中了，则设置item的相关属性
                            if (mLastPen == null) {
                                // Recorded once, so the pen in use before any selection is what
                                // comes back later.
                                mLastPen = mDoodle.getPen();
                            }
                            if (mLastColor == null) {
                                mLastColor = mDoodle.getColor();
                            }
                            if (mSize == null) {
                                mSize = mDoodle.getSize();
                            }
                            mDoodleView.setEditMode(true);
                            mDoodle.setPen(selectableItem.getPen());
                            mDoodle.setColor(selectableItem.getColor());
                            mDoodle.setSize(selectableItem.getSize());
                            // 监听属性的变化
                            selectableItem.addItemListener(mIDoodleItemListener);
                        } else {
                            // 取消选中
                            // 移除监听
                            selectableItem.removeItemListener(mIDoodleItemListener);
                            // Restoration waits until the gesture listener reports no selected
                            // item, so the canvas keeps the item's state while another item is
                            // still selected.
                            if (mTouchGestureListener.getSelectedItem() == null) {
                                // 如果当前没有item被选中了，则恢复画笔的属性，如果item被选中了，画笔状态不需要变
                                if (mLastPen != null) {
                                    mDoodle.setPen(mLastPen);
                                    mLastPen = null;
                                }
                                if (mLastColor != null) {
                                    mDoodle.setColor(mLastColor);
                                    mLastColor = null;
                                }
                                if (mSize != null) {
                                    mDoodle.setSize(mSize);
                                    mSize = null;
                                }
                            }
                        }
                    }

                    // A tap that can create an item opens text input for the text pen or the
                    // gallery for the bitmap pen; other pens create nothing here.
                    @Override
                    public void onCreateSelectableItem(IDoodle doodle, float x, float y) {
                        if (mDoodle.getPen() == DoodlePen.TEXT) {
                            createDoodleText(null, x, y);
                        } else if (mDoodle.getPen() == DoodlePen.BITMAP) {
                            selectImg(false, x, y);
                        }
                    }

                    final IDoodleItemListener mIDoodleItemListener = new IDoodleItemListener() {
                        @Override
                        public void onPropertyChanged(int property) {
                            if (mTouchGestureListener.getSelectedItem() == null) {
                                // 没有item被选中了
                                return;
                            }
                        }
                    };
                }) {
            @Override
            public void setSupportScaleItem(boolean supportScaleItem) {
                super.setSupportScaleItem(supportScaleItem);
            }
        };
        // 涂鸦的触摸检测
        DoodleTouchDetector detector = new DoodleTouchDetector(getApplicationContext(), mTouchGestureListener);
        // The detector turns raw touches into gestures for mTouchGestureListener, which drives
        // drawing and item selection.
        mDoodleView.setDefaultTouchDetector(detector);
        // The flag from params is the base value; entering edit mode forces it on and leaving
        // restores it.
        mDoodle.setIsDrawableOutside(mDoodleParams.mIsDrawableOutside);
        // 把涂鸦添加到界面
        mFrameLayout.addView(mDoodleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Zoom limits come straight from params.
        mDoodle.setDoodleMinScale(mDoodleParams.mMinScale);
        mDoodle.setDoodleMaxScale(mDoodleParams.mMaxScale);
    }

    /**
     * Shows a base64 problem; its only button finishes the activity.
     */
    private void showBase64Dialog(String message) {
        // Not cancelable, so back or an outside tap cannot dismiss it; the button both dismisses
        // and finishes the activity.
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false).
                setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        NewDoodleActivity.this.finish();
                    }
                }).create().show();
    }

    /**
     * Marks the entry equal to selectVO and clears the flag on all others, undo and redo included,
     * so callers recompute those two afterwards.
     */
    private void changeSelectState(FunVO selectVO) {
        for (FunVO funVO : mFunAdapter.getData()) {
            funVO.setSelect(funVO.equals(selectVO));
        }
        mFunAdapter.notifyDataSetChanged();
    }

    private void createDoodleText(DoodleText doodleText, float x, float y) {
        // A closing activity does not open the input dialog.
        if (isFinishing()) {
            return;
        }
        DialogController.showInputTextDialog(this, doodleText == null ? null : doodleText.getText(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = ("" + v.getTag()).trim();
                        // Input is trimmed, and empty or whitespace-only text changes nothing.
                        if (TextUtils.isEmpty(text)) {
                            return;
                        }
                        // A null doodleText means create a new item at the tap point; otherwise
                        // only the existing item's text is replaced.
                        if (doodleText == null) {
                            // Uses the current pen size and a copy of the current color, and the
                            // new item is selected straight away.
                            DoodleText item = new DoodleText(mDoodle, text, mDoodle.getSize(), mDoodle.getColor().copy(), x, y);
                            mDoodle.addItem(item);
                            mTouchGestureListener.setSelectedItem(item);
                        } else {
                            doodleText.setText(text);
                        }
                        mDoodle.refresh();
                    }
                }, null);
    }

    @Deprecated
    private void createDoodleBitmap(DoodleBitmap doodleBitmap, float x, float y) {
        DialogController.showSelectImageDialog(this, new ImageSelectorView.ImageSelectorListener() {
            @Override
            public void onEnter(List<String> images) {
                Bitmap bmp = ImageUtils.createBitmapFromPath(images.get(0), mDoodleView.getWidth() / 4, mDoodleView.getHeight() / 4);
                if (doodleBitmap == null) {
                    DoodleBitmap item = new DoodleBitmap(mDoodle, bmp, mDoodle.getSize(), x, y);
                    mDoodle.addItem(item);
                    mTouchGestureListener.setSelectedItem(item);
                } else {
                    doodleBitmap.setBitmap(bmp);
                }
                mDoodle.refresh();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Opens the gallery for a single image; isBackground picks between replacing the canvas
     * background and placing the image as a new item at the tap point.
     */
    private void selectImg(boolean isBackground, float x, float y) {
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())// 全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                .setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(1)// 最大图片选择数量
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // With a maximum of one selection, the first entry is the chosen image.
                        String path = result.get(0).getRealPath();
                        // A background change refreshes the undo and redo highlights in the same
                        // way as the tool bar.
                        if (isBackground) {
                            Bitmap bmp = ImageUtils.createBitmapFromPath(path, NewDoodleActivity.this);
                            mDoodleView.setBackgroundBitmap(bmp);
                            mFunAdapter.getData().get(3).setSelect(mDoodleView.getRedoItemCount() > 0);
                            mFunAdapter.getData().get(2).setSelect(mDoodleView.getItemCount() > 0);
                            mFunAdapter.notifyDataSetChanged();
                        } else {
                            // The image is requested at a quarter of the view's width and height,
                            // for example 270 by 480 for a 1080 by 1920 view, then placed at (x,
                            // y) with the current pen size and selected.
                            Bitmap bmp = ImageUtils.createBitmapFromPath(path, mDoodleView.getWidth() / 4, mDoodleView.getHeight() / 4);
                            DoodleBitmap item = new DoodleBitmap(mDoodle, bmp, mDoodle.getSize(), x, y);
                            mDoodle.addItem(item);
                            mTouchGestureListener.setSelectedItem(item);
                            mDoodle.refresh();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    // 选择画笔形状、画笔大小等
    private void showBrushDialog() {
        // Fills the brush dialog from the current state; the dialog posts its choice back as a
        // BrushEvent.
        BrushParams brushParams = new BrushParams();
        // A plain DoodleColor reopens with the stored unblended color; any other color kind shows
        // gray.
        if (mDoodle.getColor() instanceof DoodleColor) {
            brushParams.setColor(mOriginalColor);
        } else {
            brushParams.setColor(ContextCompat.getColor(this, R.color.gray));
        }
        // Shape indices match the switch in onEvent(BrushEvent): 0 hand write through 5 double
        // arrow, 6 text.
        int lastShapeIndex = 0;
        if (mDoodle.getPen() == DoodlePen.BRUSH) {
            if (DoodleShape.HAND_WRITE.equals(mDoodle.getShape())) {
                lastShapeIndex = 0;
            } else if (DoodleShape.LINE.equals(mDoodle.getShape())) {
                lastShapeIndex = 1;
            } else if (DoodleShape.HOLLOW_CIRCLE.equals(mDoodle.getShape())) {
                lastShapeIndex = 2;
            } else if (DoodleShape.HOLLOW_RECT.equals(mDoodle.getShape())) {
                lastShapeIndex = 3;
            } else if (DoodleShape.ARROW.equals(mDoodle.getShape())) {
                lastShapeIndex = 4;
            } else if (DoodleShape.DOUBLE_ARROW.equals(mDoodle.getShape())) {
                lastShapeIndex = 5;
            }
            brushParams.setSize(Objects.requireNonNull(mPenSizeMap.get(DoodlePen.BRUSH)).intValue());
        } else if (mDoodle.getPen() == DoodlePen.TEXT) {
            brushParams.setSize(Objects.requireNonNull(mPenSizeMap.get(DoodlePen.TEXT)).intValue());
            // The text pen keeps its own size entry and uses index 6.
            lastShapeIndex = 6;
        } else {
            // Other pens, such as the eraser or bitmap pen, open the dialog with the brush size
            // and shape index 0.
            brushParams.setSize(Objects.requireNonNull(mPenSizeMap.get(DoodlePen.BRUSH)).intValue());
        }
        brushParams.setShapeIndex(lastShapeIndex);
        brushParams.setAlpha(mOriginalAlpha);
        // Alpha and the canvas center scale are passed along with the color and size.
        brushParams.setScale(mDoodleView.getCenterScale());
        BrushDialog.showDialog(getSupportFragmentManager(), brushParams);
    }

    /**
     * Canvas view that refreshes the undo and redo highlights whenever items are added or removed,
     * and handles entering and leaving edit mode.
     */
    private class DoodleViewWrapper extends DoodleView {
        /**
         * Null until edit mode is first entered; holds the drawable-outside flag to restore on
         * exit.
         */
        Boolean mLastIsDrawableOutside = null;

        public DoodleViewWrapper(Context context, Bitmap bitmap, boolean optimizeDrawing, IDoodleListener listener, IDoodleTouchDetector touchDetector) {
            super(context, bitmap, optimizeDrawing, listener, touchDetector);
        }

        public DoodleViewWrapper(Context context, Bitmap bitmap, boolean optimizeDrawing, IDoodleListener listener) {
            super(context, bitmap, optimizeDrawing, listener);
        }

        public DoodleViewWrapper(Context context, Bitmap bitmap, IDoodleListener listener, IDoodleTouchDetector touchDetector) {
            super(context, bitmap, listener, touchDetector);
        }

        public DoodleViewWrapper(Context context, Bitmap bitmap, IDoodleListener listener) {
            super(context, bitmap, listener);
        }

        /**
         * After each addition the redo highlight follows the redo count and the undo highlight
         * follows the item count.
         */
        @Override
        public void addItem(IDoodleItem item) {
            super.addItem(item);
            mFunAdapter.getData().get(3).setSelect(getRedoItemCount() > 0);
            mFunAdapter.getData().get(2).setSelect(getItemCount() > 0);
            mFunAdapter.notifyDataSetChanged();
        }

        /**
         * Same refresh as addItem; mDoodleView refers to this same instance.
         */
        @Override
        public void removeItem(IDoodleItem item) {
            super.removeItem(item);
            mFunAdapter.getData().get(3).setSelect(mDoodleView.getRedoItemCount() > 0);
            mFunAdapter.getData().get(2).setSelect(mDoodleView.getItemCount() > 0);
            mFunAdapter.notifyDataSetChanged();
        }

        @Override
        public void setEditMode(boolean isEditMode) {
            // The click handler calls setEditMode(false) on most taps, and this early return keeps
            // those calls from showing a toast or resetting the gesture state.
            if (isEditMode == isEditMode()) {
                // 已经是当前模式,不需要切换
                return;
            }
            super.setEditMode(isEditMode);
            if (isEditMode) {
                // Hands the gesture listener a snapshot of every item's location, scale and
                // rotation taken at entry.
                mTouchGestureListener.setBeforeEditParams(getBeforeEditParams());
                ToastUtils.showShort("进入编辑模式");
                // Saved before forcing drawing outside on, so exit can put back the earlier
                // setting.
                mLastIsDrawableOutside = mDoodle.isDrawableOutside();
                mDoodle.setIsDrawableOutside(true);
            } else {
                // Drops the snapshot, restores the drawable-outside flag if one was saved, and
                // recenters the canvas.
                mTouchGestureListener.setBeforeEditParams(null);
                ToastUtils.showShort("退出编辑模式");
                if (mLastIsDrawableOutside != null) {
                    mDoodle.setIsDrawableOutside(mLastIsDrawableOutside);
                }
                mTouchGestureListener.center();
                if (mTouchGestureListener.getSelectedItem() == null) {
                    // 没有item被选中了,刷新一下画笔
                    setPen(getPen());
                }
                // The selection is cleared last, after the pen refresh.
                mTouchGestureListener.setSelectedItem(null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so no event reaches this activity after it is
        // destroyed.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EraserEvent event) {
        // Stores the new eraser size for later taps on the eraser tool and applies it as a
        // hand-write eraser.
        mPenSizeMap.put(DoodlePen.ERASER, (float) event.getSize());
        mDoodle.setPen(DoodlePen.ERASER);
        mDoodle.setSize(event.getSize());
        mDoodle.setShape(DoodleShape.HAND_WRITE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrushEvent event) {
        // event.getShapeIndex()
        // 0：手写
        // 1：线条
        // 2：空心圆
        // 3：空心矩形
        // 4：箭头
        // 5：双箭头
        // 6：文字
        if (event.getShapeIndex() == 6) {
            // The text shape is stored under the text pen, so text size and brush size are tracked
            // separately.
            mPenSizeMap.put(DoodlePen.TEXT, (float) event.getSize());
            mDoodle.setPen(DoodlePen.TEXT);
            mDoodle.setSize(event.getSize());
            mDoodle.setShape(DoodleShape.HAND_WRITE);
        } else {
            mPenSizeMap.put(DoodlePen.BRUSH, (float) event.getSize());
            mDoodle.setPen(DoodlePen.BRUSH);
            mDoodle.setSize(event.getSize());
            // An index outside 0 to 5 still switches to the brush with the new size but keeps the
            // previous shape.
            switch (event.getShapeIndex()) {
                case 0:
                    mDoodle.setShape(DoodleShape.HAND_WRITE);
                    break;
                case 1:
                    mDoodle.setShape(DoodleShape.LINE);
                    break;
                case 2:
                    mDoodle.setShape(DoodleShape.HOLLOW_CIRCLE);
                    break;
                case 3:
                    mDoodle.setShape(DoodleShape.HOLLOW_RECT);
                    break;
                case 4:
                    mDoodle.setShape(DoodleShape.ARROW);
                    break;
                case 5:
                    mDoodle.setShape(DoodleShape.DOUBLE_ARROW);
                    break;
                default:
                    break;
            }
        }
        // Alpha and color are kept separately for the next brush dialog, while the canvas receives
        // the blended color.
        mOriginalAlpha = event.getAlpha();
        mOriginalColor = event.getColor();
        // The alpha is scaled to 0 to 1 before blending; for example 128 becomes 128 / 255, about
        // 0.50.
        int colorWithAlpha = BrushDialog.getColorWithAlpha((float) event.getAlpha() / 255f, event.getColor());
        mDoodleView.setColor(new DoodleColor(colorWithAlpha));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SelectBgEvent event) {
        // A bitmap carried by the event takes priority; otherwise the image is loaded from the
        // event's path.
        if (event.getBitmap() != null) {
            mDoodleView.setBackgroundBitmap(event.getBitmap());
        } else {
            Bitmap bmp = ImageUtils.createBitmapFromPath(event.getPath(), this);
            mDoodleView.setBackgroundBitmap(bmp);
        }
        // Refreshes the undo and redo highlights after the background change, as the tool bar
        // does.
        mFunAdapter.getData().get(3).setSelect(mDoodleView.getRedoItemCount() > 0);
        mFunAdapter.getData().get(2).setSelect(mDoodleView.getItemCount() > 0);
        mFunAdapter.notifyDataSetChanged();
    }

    /**
     * Records each item's location, scale and rotation, keyed by item; with no items the map is
     * empty.
     */
    private Map<IDoodleItem, DoodleResetParams> getBeforeEditParams() {
        Map<IDoodleItem, DoodleResetParams> beforeParams = new HashMap<>();
        for (IDoodleItem item : mDoodleView.getAllItem()) {
            DoodleResetParams doodleResetParams = new DoodleResetParams();
            doodleResetParams.setLocationX(item.getLocation().x);
            doodleResetParams.setLocationY(item.getLocation().y);
            doodleResetParams.setScale(item.getScale());
            doodleResetParams.setRotation(item.getItemRotate());
            beforeParams.put(item, doodleResetParams);
        }
        return beforeParams;
    }
}
