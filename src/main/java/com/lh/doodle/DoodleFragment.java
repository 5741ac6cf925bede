/*
 * Hosts a doodle canvas over an image passed in as a file path or base64 string, with a horizontal
 * row of seven tool buttons: brush, eraser, undo, redo, foreground image, background and edit
 * mode. Tool dialogs report back through EventBus events, and the onEvent handlers apply them to
 * the doodle; a save event calls the doodle's save, whose onSaved callback writes a JPEG and
 * finishes the activity with an ImageData result. mPenSizeMap keeps the last size per pen and is
 * filled in onReady. The selected flags of the undo and redo entries (indexes 2 and 3) are
 * recomputed after each change to show whether undo or redo is possible. onCreateView registers on
 * EventBus and reads the arguments before building the views; onDestroy unregisters.
 */
package com.lh.doodle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lh.doodle.dialog.BrushDialog;
import com.lh.doodle.dialog.BrushParams;
import com.lh.doodle.dialog.EraserDialog;
import com.lh.doodle.dialog.SelectBgDialog;
import com.lh.doodle.event.BrushEvent;
import com.lh.doodle.event.EraserEvent;
import com.lh.doodle.event.NotifySaveEvent;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DoodleFragment extends Fragment {
    /**
     * Argument keys. Each factory sets only one of them, so the other reads back as the default
     * empty string in onCreateView.
     */
    private static final String IMG_PATH = "imgPath";
    private static final String IMG_BASE64 = "imgBase64";


    /**
     * Multiplied by the doodle's unit size in onReady to give starting sizes; with a unit size of
     * 2 they become mosaic 40, text 120 and bitmap 160.
     */
    public static final int DEFAULT_MOSAIC_SIZE = 20;
    public static final int DEFAULT_TEXT_SIZE = 60;
    public static final int DEFAULT_BITMAP_SIZE = 80;

    /**
     * Created in initDoodle after the view. DoodleViewWrapper.setEditMode and the button handlers
     * also use it to read, set or clear the selected item.
     */
    private DoodleOnTouchGestureListener mTouchGestureListener;

    /**
     * mDoodle and mDoodleView point to the same DoodleViewWrapper once initDoodle assigns mDoodle;
     * the interface is used for pen settings and the concrete view for undo, redo and sizes.
     */
    private IDoodle mDoodle;
    private DoodleView mDoodleView;
    private View mRootView;
    private RecyclerView mRvFun;
    private FunAdapter mFunAdapter;
    private ImageView mIvAdd;
    private FrameLayout mFrameLayout;
    /**
     * Kept in step by onHiddenChanged; a hidden instance ignores background-selection and save
     * events.
     */
    private boolean isHidden;

    private String mImagePath;
    private String mImageBase64;

    private DoodleParams mDoodleParams;
    /**
     * Last size per pen. It is filled only in onReady and updated by the eraser and brush events.
     * The button handlers unbox entries directly, so they depend on onReady having run.
     */
    private final Map<IDoodlePen, Float> mPenSizeMap = new HashMap<>();
    /**
     * Colour and alpha from the last brush event, kept separately so the brush dialog can be
     * reopened with the opaque colour and its alpha. They start as the red paint colour and fully
     * opaque (255).
     */
    private int mOriginalColor;
    private int mOriginalAlpha = 255;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_doodle, container, false);
        // Registration happens here, paired with unregister in onDestroy, so the @Subscribe
        // handlers can touch views only while the fragment exists.
        EventBus.getDefault().register(this);

        if (getArguments() != null) {
            mImageBase64 = getArguments().getString(IMG_BASE64, "");
            mImagePath = getArguments().getString(IMG_PATH, "");
        }
        // initView needs mRootView, and initDoodle inside it needs the image arguments read above.
        initView();
        return mRootView;
    }


    /**
     * Builds a fragment that loads its image from a file path once the doodle view has been laid
     * out.
     */
    public static DoodleFragment getInstanceByPath(String path) {
        DoodleFragment fragment = new DoodleFragment();
        Bundle bundle = new Bundle();
        bundle.putString(IMG_PATH, path);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Builds a fragment that decodes its image from a base64 string; if decoding yields nothing,
     * only a toast is shown.
     */
    public static DoodleFragment getInstanceByBase64(String base64) {
        DoodleFragment fragment = new DoodleFragment();
        Bundle bundle = new Bundle();
        bundle.putString(IMG_BASE64, base64);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Order matters: the button list must be filled before the RecyclerView shows it and before
     * the add-button size is computed. The doodle view is added to mFrameLayout, which must
     * already be found.
     */
    private void initView() {
        mIvAdd = mRootView.findViewById(R.id.iv_add);
        mRvFun = mRootView.findViewById(R.id.rv_fun);
        mFrameLayout = mRootView.findViewById(R.id.fl_container_2);
        mFunAdapter = new FunAdapter();
        isHidden = false;
        initFunData();
        initRecyclerView();
        initDoodle();
        setListener();

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mIvAdd.getLayoutParams();
        // The add button is a square sharing the screen width with the seven tool buttons. For
        // example, with 1080 px width and 16 dp = 48 px: (1080 − 48) / 8 = 129 px per side.
        params.width = (ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(16)) / (mFunAdapter.getData().size() + 1);
        params.height = (ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(16)) / (mFunAdapter.getData().size() + 1);
        mIvAdd.setLayoutParams(params);
    }


    private void setListener() {
        mIvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old cache is dropped first so the snapshot shows the current drawing and not
                // an earlier cached frame.
                mFrameLayout.destroyDrawingCache();
                mFrameLayout.setDrawingCacheEnabled(true);
                Bitmap cacheBitmap = mFrameLayout.getDrawingCache();
                if (cacheBitmap != null) {
                    // The snapshot is re-encoded at quality 10 and decoded back, then stored in a
                    // map keyed by this fragment before the manager screen opens. Nothing happens
                    // if the cache could not be built.
                    Bitmap compressedBitmap = ImageUtils.bytes2Bitmap(ImageUtils.compressByQuality(cacheBitmap, 10));
                    DoodleContainerActivity.sCacheBitmap.put(DoodleFragment.this, compressedBitmap);
                    DoodleManagerActivity.start(getActivity());

                }
            }
        });
    }


    /**
     * Entry order defines the button indexes used everywhere else: 0 paint (selected at start), 1
     * eraser, 2 undo, 3 redo, 4 foreground, 5 background, 6 edit mode. Adding or reordering
     * entries must also change the switch in onItemClick and every get(2), get(3) and size()-1
     * lookup.
     */
    private void initFunData() {
        FunVO paint = new FunVO();
        paint.setSelect(true);
        paint.setSelectResId(R.mipmap.icon_paint_select);
        paint.setUnSelectResId(R.mipmap.icon_paint_normal);
        mFunAdapter.getData().add(paint);

        FunVO eraser = new FunVO();
        eraser.setSelectResId(R.mipmap.icon_eraser_select);
        eraser.setUnSelectResId(R.mipmap.icon_eraser_normal);
        mFunAdapter.getData().add(eraser);

        FunVO prev = new FunVO();
        prev.setSelectResId(R.mipmap.icon_back_select);
        prev.setUnSelectResId(R.mipmap.icon_back_normal);
        mFunAdapter.getData().add(prev);


        FunVO next = new FunVO();
        next.setSelectResId(R.mipmap.icon_forward_select);
        next.setUnSelectResId(R.mipmap.icon_forward_normal);
        mFunAdapter.getData().add(next);

        FunVO foreground = new FunVO();
        foreground.setSelectResId(R.mipmap.icon_foregroud_select);
        foreground.setUnSelectResId(R.mipmap.icon_foregroud_normal);
        mFunAdapter.getData().add(foreground);

        FunVO background = new FunVO();
        background.setSelectResId(R.mipmap.icon_backgroud_select);
        background.setUnSelectResId(R.mipmap.icon_backgroud_normal);
        mFunAdapter.getData().add(background);

        FunVO adjust = new FunVO();
        adjust.setSelectResId(R.mipmap.icon_edit_select);
        adjust.setUnSelectResId(R.mipmap.icon_edit_normal);
        mFunAdapter.getData().add(adjust);
    }


    private void initRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRvFun.setLayoutManager(linearLayoutManager);
        mRvFun.setAdapter(mFunAdapter);

        mFunAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {

                // Any button except the last one (edit mode) leaves edit mode first and clears
                // that button's highlight.
                if (position != adapter.getData().size() - 1) {// 直接退出编辑模式
                    mDoodleView.setEditMode(false);
                    mFunAdapter.getData().get(mFunAdapter.getData().size() - 1).setSelect(false);
                    mFunAdapter.notifyDataSetChanged();
                }

                //按钮选中状态
                if (position != 2 && position != 3 && position != adapter.getData().size() - 1) {
                    FunVO fun = mFunAdapter.getData().get(position);
                    fun.setSelect(true);
                    changeSelectState(fun);
                }

                switch (position) {
                    case 0://画笔
                        showBrushDialog();
                        break;
                    case 1://橡皮擦
                        mDoodle.setPen(DoodlePen.ERASER);
                        mDoodle.setShape(DoodleShape.HAND_WRITE);
                        // The eraser reuses its last size, which onReady seeds with the brush's
                        // starting size and EraserEvent later updates. The dialog also gets the
                        // centre scale.
                        mDoodle.setSize(mPenSizeMap.get(DoodlePen.ERASER).intValue());
                        EraserDialog.showDialog(getChildFragmentManager(), mPenSizeMap.get(DoodlePen.ERASER).intValue(), mDoodleView.getCenterScale());
                        break;
                    case 2://撤销
                        mDoodleView.undo();
                        break;
                    case 3://重做
                        // Redoes a single step.
                        mDoodleView.redo(1);
                        break;
                    case 4://前景
                        // The bitmap pen and its stored size are set before picking, so the added
                        // image item uses that size.
                        mDoodle.setPen(DoodlePen.BITMAP);
                        mDoodle.setSize(mPenSizeMap.get(DoodlePen.BITMAP).intValue());
                        // Passes false, so the picked image is added as a movable item placed near
                        // the screen centre rather than as the background.
                        selectImg(false, 0, 0);
                        break;
                    case 5://背景
                        mDoodle.setPen(DoodlePen.BITMAP);
                        mDoodle.setSize(mPenSizeMap.get(DoodlePen.BITMAP).intValue());
                        // The background choice comes back through SelectBgEvent, handled in
                        // onEvent(SelectBgEvent).
                        SelectBgDialog selectBgDialog = new SelectBgDialog();
                        selectBgDialog.show(getChildFragmentManager(), SelectBgDialog.class.getSimpleName());
                        break;
                    case 6://编辑模式
                        // Toggles edit mode; the wrapper's setEditMode also updates this button,
                        // and the line after sets the same state again.
                        mDoodleView.setEditMode(!mDoodleView.isEditMode());
                        mFunAdapter.getData().get(mFunAdapter.getData().size() - 1).setSelect(mDoodleView.isEditMode());
                        mFunAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                // Redo lights up only while redo steps exist, and undo only while the doodle holds
                // items. This runs after every click, including undo and redo themselves.
                mFunAdapter.getData().get(3).setSelect(mDoodleView.getRedoItemCount() > 0);
                mFunAdapter.getData().get(2).setSelect(mDoodleView.getItemCount() > 0);
                mFunAdapter.notifyDataSetChanged();
            }


        });
    }

    /**
     * 初始化DoodleView
     */
    private void initDoodle() {
        // The view starts on a blank white bitmap of the canvas size; the real image is laid over
        // it later in the delayed runnable.
        mDoodleParams = new DoodleParams();
        final Bitmap bitmap = createDefaultBg();
        if (bitmap == null) {
            return;
        }
        mFrameLayout.setBackgroundColor(Color.WHITE);
        mDoodleParams.mPaintColor = ContextCompat.getColor(getContext(), R.color.red);
        mOriginalColor = mDoodleParams.mPaintColor;
        mDoodleView = new DoodleViewWrapper(getContext(), bitmap, mDoodleParams.mOptimizeDrawing, new IDoodleListener() {
            @Override
            public void onSaved(IDoodle doodle, Bitmap bitmap, Runnable callback) {

                // The target file is chosen in three ways. With no save path it is <app external
                // files>/doodle/<millis>.jpg; if the path is a directory it is
                // <path>/<millis>.jpg; otherwise the path itself is the file and its parent is the
                // directory.
                String savePath = mDoodleParams.mSavePath;
                boolean savePathIsDir = mDoodleParams.mSavePathIsDir;

                File file = null;
                File dirFile = null;
                if (TextUtils.isEmpty(savePath)) {
                    dirFile = getContext().getExternalFilesDir("doodle");
                    // getExternalFilesDir returns null when external storage is unavailable; the
                    // save then stops with a toast and the activity stays open.
                    if (dirFile == null) {
                        ToastUtils.showShort("空间不足保存失败");
                        return;
                    }

                    String fileName = System.currentTimeMillis() + ".jpg";
                    file = new File(dirFile, fileName);

                } else if (savePathIsDir) {
                    dirFile = new File(savePath);
                    String fileName = System.currentTimeMillis() + ".jpg";
                    file = new File(dirFile, fileName);
                } else {
                    file = new File(savePath);
                    dirFile = file.getParentFile();
                }
                // The directory is created before the stream opens, because FileOutputStream fails
                // when the parent folder is missing.
                dirFile.mkdirs();

                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(file);
                    // A false result means the JPEG was not fully written, which is reported as a
                    // failure below.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)) {
                        throw new IOException("JPEG compression failed");
                    }
                    // On success the result carries the file path, name, success flag and message
                    // under the "data" extra, and the hosting activity finishes with RESULT_OK.
                    ImageData imageData = new ImageData();
                    imageData.setPath(file.getAbsolutePath());
                    imageData.setName(file.getName());
                    imageData.setSuccess(true);
                    imageData.setMessage("导出成功");

                    Intent intent = new Intent();
                    intent.putExtra("data", imageData);
                    if (getActivity() != null) {
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }


                } catch (Exception e) {

                    e.printStackTrace();
                    // The failure path also finishes with RESULT_OK; callers tell the outcome
                    // apart by the success flag and by the message, which has the exception text
                    // appended.
                    ImageData imageData = new ImageData();
                    imageData.setPath(file.getAbsolutePath());
                    imageData.setName(file.getName());
                    imageData.setSuccess(false);
                    imageData.setMessage("导出失败" + e.getMessage());

                    Intent intent = new Intent();
                    intent.putExtra("data", imageData);
                    onError(-2, e.getMessage());
                    if (getActivity() != null) {
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                } finally {
                    Util.closeQuietly(outputStream);
                }
            }

            @Override
            public void onReady(IDoodle doodle) {
                // The size is chosen in order: unit size × doodle unit size, then an explicit
                // pixel size, then the doodle's current size. For example, a unit size of 2 with a
                // doodle unit of 3 gives 6.
                float penSize = 0;
                if (mDoodleParams.mPaintUnitSize > 0) {
                    penSize = mDoodleParams.mPaintUnitSize * mDoodle.getUnitSize();
                }
                if (penSize <= 0) {
                    penSize = mDoodleParams.mPaintPixelSize > 0 ? mDoodleParams.mPaintPixelSize : mDoodle.getSize();
                }
                mDoodle.setSize(penSize);
                // Starts in freehand brush mode with the parameter colour, which initDoodle set to
                // red.
                mDoodle.setPen(DoodlePen.BRUSH);
                mDoodle.setShape(DoodleShape.HAND_WRITE);
                mDoodle.setColor(new DoodleColor(mDoodleParams.mPaintColor));

                mDoodle.setZoomerScale(mDoodleParams.mZoomerScale);
                mTouchGestureListener.setSupportScaleItem(mDoodleParams.mSupportScaleItem);

                // Seeds the per-pen size cache. The eraser starts at the brush size, and the other
                // pens use the default constants scaled by unit size.
                mPenSizeMap.put(DoodlePen.BRUSH, mDoodle.getSize());
                mPenSizeMap.put(DoodlePen.MOSAIC, mDoodle.getUnitSize() * DEFAULT_MOSAIC_SIZE);
                mPenSizeMap.put(DoodlePen.ERASER, mDoodle.getSize());
                mPenSizeMap.put(DoodlePen.TEXT, mDoodle.getUnitSize() * DEFAULT_TEXT_SIZE);
                mPenSizeMap.put(DoodlePen.BITMAP, mDoodle.getUnitSize() * DEFAULT_BITMAP_SIZE);
            }

            public void onError(int errorType, String msg) {
            }
        });
        // Selecting an item switches the doodle's pen, colour and size to the item's own so the
        // dialogs edit it. When the last item is deselected, the previous tools come back.
        mTouchGestureListener = new DoodleOnTouchGestureListener(mDoodleView, new DoodleOnTouchGestureListener.ISelectionListener() {

            // The tool state from before any selection. It is captured only while null, so moving
            // the selection from one item to another keeps the original tools. It is cleared after
            // it is restored.
            IDoodlePen mLastPen = null;
            IDoodleColor mLastColor = null;
            Float mSize = null;

            @Override
            public void onSelectedItem(IDoodle doodle, IDoodleSelectableItem selectableItem, boolean selected) {
                if (selected) {
                    if (mLastPen == null) {
                        mLastPen = mDoodle.getPen();
                    }
                    if (mLastColor == null) {
                        mLastColor = mDoodle.getColor();
                    }
                    if (mSize == null) {
                        mSize = mDoodle.getSize();
                    }
                    // Selecting an item also enters edit mode through the wrapper, which
                    // highlights the edit button.
                    mDoodleView.setEditMode(true);
                    mDoodle.setPen(selectableItem.getPen());
                    mDoodle.setColor(selectableItem.getColor());
                    mDoodle.setSize(selectableItem.getSize());
                    selectableItem.addItemListener(mIDoodleItemListener);
                } else {
                    selectableItem.removeItemListener(mIDoodleItemListener);
                    // The tools are restored only once no item is left selected. Deselecting one
                    // item while another is still selected keeps the item's settings.
                    if (mTouchGestureListener.getSelectedItem() == null) {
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

            final IDoodleItemListener mIDoodleItemListener = new IDoodleItemListener() {
                @Override
                public void onPropertyChanged(int type) {
                    if (mTouchGestureListener.getSelectedItem() == null) {
                        return;
                    }
                }
            };

            // A tap on empty canvas creates an item only for the text pen (a text input dialog at
            // the tap point) or the bitmap pen (the image picker). Other pens add nothing here.
            @Override
            public void onCreateSelectableItem(IDoodle doodle, float x, float y) {
                if (mDoodle.getPen() == DoodlePen.TEXT) {
                    createDoodleText(null, x, y);
                } else if (mDoodle.getPen() == DoodlePen.BITMAP) {
                    selectImg(false, x, y);
                }

            }
        }) {
            @Override
            public void setSupportScaleItem(boolean supportScaleItem) {
                super.setSupportScaleItem(supportScaleItem);
            }
        };

        // The detector routes touches to the gesture listener. mDoodle is assigned only after this
        // point, so the listener callbacks above read it when they run, not at creation.
        IDoodleTouchDetector detector = new DoodleTouchDetector(getContext(), mTouchGestureListener);
        mDoodleView.setDefaultTouchDetector(detector);
        mDoodle = mDoodleView;
        mDoodle.setIsDrawableOutside(mDoodleParams.mIsDrawableOutside);
        // The view fills the white container that the add button snapshots.
        mFrameLayout.addView(mDoodleView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        mDoodle.setDoodleMinScale(mDoodleParams.mMinScale);
        mDoodle.setDoodleMaxScale(mDoodleParams.mMaxScale);


        // Runs 300 ms later and reads the doodle view's width and height to size the image. If no
        // image decodes, the blank white background stays.
        mFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (!TextUtils.isEmpty(mImagePath)) {
                    bitmap = cn.forward.androids.utils.ImageUtils.createBitmapFromPath(mImagePath, getContext());
                }


                // When both a path and base64 are given, the base64 image wins because it is
                // decoded last. A null decode result without an exception shows the second toast.
                if (!TextUtils.isEmpty(mImageBase64)) {
                    try {
                        byte[] decodedBytes = Base64.decode(mImageBase64, Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                        if (bitmap == null) {
                            ToastUtils.showShort("base64数据太大了");
                        }
                    } catch (Exception e) {
                        ToastUtils.showShort("base64数据异常");
                    }
                }


                if (bitmap == null) {
                    return;
                }

                // Scaled to the view width while keeping the aspect ratio, then laid onto a white
                // canvas-sized bitmap; see createDefaultBg(Bitmap) for where it is placed
                // vertically.
                Bitmap resizedBitmap = resizeBitmap(bitmap, mDoodleView.getWidth(), mDoodleView.getHeight());

                mDoodleView.setBackgroundBitmap(createDefaultBg(resizedBitmap));
            }
        }, 300);
    }


    /**
     * Marks the given entry selected and clears every entry that is not equal to it, then redraws
     * the list. This includes undo and redo, whose flags the click handler recomputes afterwards.
     */
    private void changeSelectState(FunVO fun) {
        for (FunVO item : mFunAdapter.getData()) {
            item.setSelect(item.equals(fun));
        }
        mFunAdapter.notifyDataSetChanged();
    }


    private void createDoodleText(final DoodleText doodleText, final float toX, final float toY) {
        // A detached fragment has no activity to host the dialog, so nothing is shown.
        if (isDetached()) {
            return;
        }
        DialogController.showInputTextDialog(getActivity(), doodleText == null ? null : doodleText.getText(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 获取dialog中的输入内容
                String inputText = "" + v.getTag();
                // Trimmed input that is empty adds nothing and leaves an existing text unchanged.
                inputText = inputText.trim();

                if (TextUtils.isEmpty(inputText)) {
                    return;
                }
                if (doodleText == null) {//增加可编辑的文字

                    // A new text item takes the current size and a copy of the current colour at
                    // the tap point. It is selected at once so it can be moved or edited.
                    DoodleText text = new DoodleText(mDoodle, inputText, mDoodle.getSize(), mDoodle.getColor().copy(), toX, toY);
                    mDoodle.addItem(text);
                    mTouchGestureListener.setSelectedItem(text);

                } else {
                    // With an existing item only the text is replaced; position, size and colour
                    // stay.
                    doodleText.setText(inputText);
                }
                mDoodle.refresh();
            }
        }, null);
    }


    /**
     * Opens the library's image selector and adds a bitmap item from the first chosen path, or
     * replaces the bitmap of a given item. The image is decoded with a quarter of the view's width
     * and height as its target size.
     */
    @Deprecated
    private void createDoodleBitmap(final DoodleBitmap doodleBitmap, final float toX, final float toY) {
        DialogController.showSelectImageDialog(getActivity(), new ImageSelectorView.ImageSelectorListener() {

            @Override
            public void onEnter(List<String> list) {
                String imagePath = list.get(0);
                Bitmap bitmap = cn.forward.androids.utils.ImageUtils.createBitmapFromPath(imagePath, mDoodleView.getWidth() / 4, mDoodleView.getHeight() / 4);
                if (doodleBitmap == null) {//增加可编辑的bitmap
                    DoodleBitmap bitmapItem = new DoodleBitmap(mDoodle, bitmap, mDoodle.getSize(), toX, toY);
                    mDoodle.addItem(bitmapItem);
                    mTouchGestureListener.setSelectedItem(bitmapItem);
                } else {
                    doodleBitmap.setBitmap(bitmap);
                }
                mDoodle.refresh();
            }

            @Override
            public void onCancel() {
            }
        });
    }


    private void selectImg(boolean isBackground, float toX, float toY) {
        //相册选择图片
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(1)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Only one image can be selected, so the first result is the choice.
                        String imagePath = result.get(0).getRealPath();
                        if (isBackground) {// 背景
                            // Background images are decoded at full size and set directly, without
                            // the width fit and white canvas used by the other background paths.
                            Bitmap bitmap = cn.forward.androids.utils.ImageUtils.createBitmapFromPath(imagePath, getContext());
                            mDoodleView.setBackgroundBitmap(bitmap);
                            mFunAdapter.getData().get(3).setSelect(mDoodleView.getRedoItemCount() > 0);
                            mFunAdapter.getData().get(2).setSelect(mDoodleView.getItemCount() > 0);
                            mFunAdapter.notifyDataSetChanged();
                        } else {
                            // Foreground images are decoded with a quarter of the view's width and
                            // height as the target size.
                            Bitmap bitmap = cn.forward.androids.utils.ImageUtils.createBitmapFromPath(imagePath, mDoodleView.getWidth() / 4, mDoodleView.getHeight() / 4);
                            // An image that cannot be decoded adds nothing.
                            if (bitmap == null) {
                                return;
                            }
                            // The item's width includes a halo on each side of 40 unit sizes,
                            // divided by the current zoom. Example: unit size 1, scale 1, bitmap
                            // 270 × 300, screen 1080 × 2340. Halo = 40, itemWidth = 350,
                            // widthDelta = 365, centerX = 175 + 365 = 540, centerY = |2340 − 300|
                            // / 2 = 1020.
                            int itemHaloRadius = (int) (mDoodleView.getUnitSize() * 40 / mDoodleView.getDoodleScale());
                            int itemWidth = bitmap.getWidth() + 2 * itemHaloRadius;
                            int widthDelta = Math.abs((ScreenUtils.getScreenWidth() - itemWidth) / 2);
                            int centerX = itemWidth / 2;
                            centerX += widthDelta;
                            int centerY = Math.abs((ScreenUtils.getScreenHeight() - bitmap.getHeight()) / 2);
                            DoodleBitmap bitmapItem = new DoodleBitmap(mDoodle, bitmap, mDoodle.getSize(), centerX, centerY);
                            mDoodle.addItem(bitmapItem);
                            // The new image is selected right away, which through the selection
                            // listener switches on edit mode.
                            mTouchGestureListener.setSelectedItem(bitmapItem);
                            mDoodle.refresh();
                        }

                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }


    private void showBrushDialog() {
        // The dialog gets the stored opaque colour and alpha, not the combined colour on the pen,
        // so picking the same values again gives the same result.
        BrushParams params = new BrushParams();
        // 颜色
        DoodleColor color = mDoodle.getColor() instanceof DoodleColor ? (DoodleColor) mDoodle.getColor() : null;
        if (color != null) {
            params.setColor(mOriginalColor);
        } else {
            params.setColor(ContextCompat.getColor(getContext(), R.color.gray));
        }
        // Shape indexes must match the mapping in onEvent(BrushEvent). A brush shape outside the
        // listed ones falls back to 0, and index 6 means the text pen.
        int shapeIndex = 0;
        //形状(0、画笔，1、直线，2、空心圆，3、空心方形，4、箭头，5、双箭头，6、文字)
        if (mDoodle.getPen() == DoodlePen.BRUSH) {
            if (DoodleShape.HAND_WRITE.equals(mDoodle.getShape())) {
                shapeIndex = 0;
            } else if (DoodleShape.LINE.equals(mDoodle.getShape())) {
                shapeIndex = 1;
            } else if (DoodleShape.HOLLOW_CIRCLE.equals(mDoodle.getShape())) {
                shapeIndex = 2;
            } else if (DoodleShape.HOLLOW_RECT.equals(mDoodle.getShape())) {
                shapeIndex = 3;
            } else if (DoodleShape.ARROW.equals(mDoodle.getShape())) {
                shapeIndex = 4;
            } else if (DoodleShape.DOUBLE_ARROW.equals(mDoodle.getShape())) {
                shapeIndex = 5;
            }
            // 大小
            params.setSize(mPenSizeMap.get(DoodlePen.BRUSH).intValue());
        } else if (mDoodle.getPen() == DoodlePen.TEXT) {
            shapeIndex = 6;
            // 大小
            params.setSize(mPenSizeMap.get(DoodlePen.TEXT).intValue());
        } else {
            // 大小
            params.setSize(mPenSizeMap.get(DoodlePen.BRUSH).intValue());
        }
        params.setShapeIndex(shapeIndex);
        // 透明度
        params.setAlpha(mOriginalAlpha);

        // The dialog receives the view's centre scale along with the size.
        params.setScale(mDoodleView.getCenterScale());
        // 弹出对话框
        BrushDialog.showDialog(getChildFragmentManager(), params);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the default bus would keep a reference to the destroyed fragment and keep
        // calling its handlers.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Applies the size chosen in the eraser dialog and remembers it for the next time the eraser
     * button is pressed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EraserEvent eraserEvent) {
        mPenSizeMap.put(DoodlePen.ERASER, (float) eraserEvent.getSize());
        // 橡皮擦
        mDoodle.setPen(DoodlePen.ERASER);
        mDoodle.setSize(eraserEvent.getSize());
        mDoodle.setShape(DoodleShape.HAND_WRITE);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrushEvent brushEvent) {
        // Index 6 switches to the text pen and stores the text size. Any other index uses the
        // brush and stores the brush size. An index outside 0–5 keeps the previous shape.
        if (brushEvent.getShapeIndex() == 6) {//文字
            mPenSizeMap.put(DoodlePen.TEXT, (float) brushEvent.getSize());
            mDoodle.setPen(DoodlePen.TEXT);
            mDoodle.setSize(brushEvent.getSize());
            mDoodle.setShape(DoodleShape.HAND_WRITE);
        } else {//画笔
            mPenSizeMap.put(DoodlePen.BRUSH, (float) brushEvent.getSize());
            mDoodle.setPen(DoodlePen.BRUSH);
            mDoodle.setSize(brushEvent.getSize());
            switch (brushEvent.getShapeIndex()) {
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
            }
        }
        // The opaque colour and the alpha are stored apart and combined only on the pen. For
        // example, alpha 128 passes 128 / 255 ≈ 0.502 as the opacity fraction.
        mOriginalAlpha = brushEvent.getAlpha();
        mOriginalColor = brushEvent.getColor();
        mDoodleView.setColor(new DoodleColor(BrushDialog.getColorWithAlpha(
                ((float) brushEvent.getAlpha()) / 255, brushEvent.getColor())));
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SelectBgEvent selectBgEvent) {
        // Only the visible fragment takes the new background.
        if (isHidden) {
            return;
        }
        if (selectBgEvent.getBitmap() != null) {
            // A bitmap from the dialog is stretched to exactly the view size, without keeping its
            // aspect ratio.
            Bitmap bitmap = Bitmap.createScaledBitmap(selectBgEvent.getBitmap(), mDoodleView.getWidth(), mDoodleView.getHeight(), true);
            mDoodleView.setBackgroundBitmap(bitmap);
        } else {
            Bitmap bitmap = cn.forward.androids.utils.ImageUtils.createBitmapFromPath(selectBgEvent.getPath(), getContext());
            // A file that cannot be decoded keeps the current background.
            if (bitmap == null) {
                return;
            }
            // A file path is fitted to the view width and laid onto the white canvas, the same as
            // the image loaded at start.
            Bitmap resizedBitmap = resizeBitmap(bitmap, mDoodleView.getWidth(), mDoodleView.getHeight());
            mDoodleView.setBackgroundBitmap(createDefaultBg(resizedBitmap));
        }


        // Changing the background can change the undo and redo counts, so both button flags are
        // recomputed.
        mFunAdapter.getData().get(3).setSelect(mDoodleView.getRedoItemCount() > 0);
        mFunAdapter.getData().get(2).setSelect(mDoodleView.getItemCount() > 0);
        mFunAdapter.notifyDataSetChanged();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NotifySaveEvent notifySaveEvent) {
        // Only the visible fragment saves; the save ends in onSaved, which writes the file and
        // finishes the activity.
        if (!isHidden) {
            mDoodle.save();
        }
    }


    /**
     * 是否画了
     */
    public boolean isUserDraw() {
        // True when the doodle holds any item; the background image alone does not count.
        return mDoodleView.getAllItem().size() > 0;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isHidden = hidden;
    }

    /**
     * Records each item's location, scale and rotation, keyed by item. The wrapper hands this to
     * the gesture listener when edit mode starts.
     */
    private Map<IDoodleItem, DoodleResetParams> getBeforeEditParams() {
        Map<IDoodleItem, DoodleResetParams> map = new HashMap<>();
        for (IDoodleItem item : mDoodleView.getAllItem()) {
            DoodleResetParams params = new DoodleResetParams();
            params.setLocationX(item.getLocation().x);
            params.setLocationY(item.getLocation().y);
            params.setScale(item.getScale());
            params.setRotation(item.getItemRotate());
            map.put(item, params);
        }
        return map;
    }


    /**
     * Builds a white bitmap sized to the screen width and to the screen height minus the status
     * bar and 92.5 dp. At density 3 with a 2340 px screen and an 80 px status bar, that is 2340 −
     * 80 − 278 = 1982 px tall.
     */
    private Bitmap createDefaultBg() {
        ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
        int height = ScreenUtils.getScreenHeight() - BarUtils.getStatusBarHeight() - ConvertUtils.dp2px(92.5f);
        Bitmap screenBitmap = Bitmap.createBitmap(ScreenUtils.getScreenWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenBitmap);
        canvas.drawColor(Color.WHITE);
        colorDrawable.draw(canvas);
        return screenBitmap;
    }

    /**
     * Draws the image onto a fresh white canvas-sized bitmap. It is centred vertically when
     * shorter than the view and top-aligned, with the bottom cut off, when taller. For example, a
     * 1000 px image in a 1982 px view is drawn at y = 491.
     */
    private Bitmap createDefaultBg(Bitmap bgBitmap) {
        ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);

        int height = ScreenUtils.getScreenHeight() - BarUtils.getStatusBarHeight() - ConvertUtils.dp2px(92.5f);
        Bitmap screenBitmap = Bitmap.createBitmap(ScreenUtils.getScreenWidth(), height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(screenBitmap);
        canvas.drawColor(Color.WHITE);
        colorDrawable.draw(canvas);


        if (bgBitmap.getHeight() >= mDoodleView.getHeight()) {
            canvas.drawBitmap(bgBitmap, 0, 0, null);
        } else {
            // The offset uses the view's current height, while the canvas height comes from the
            // screen metrics, so the image is centred on the view as laid out.
            canvas.drawBitmap(bgBitmap, 0, (mDoodleView.getHeight() - bgBitmap.getHeight()) / 2, null);
        }

        return screenBitmap;

    }


    /**
     * Scales the image uniformly by the width ratio, so the height follows the aspect ratio and
     * newHeight is not applied. For example, 540 × 960 fitted to 1080 gives scale 2 and 1080 ×
     * 1920. A null input returns null.
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float scale = (float) newWidth / width;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        return null;
    }


    /**
     * Keeps the tool buttons in step with the doodle: adding or removing items refreshes the undo
     * and redo flags, and edit-mode changes update the edit button, the drawable-outside flag and
     * the selection.
     */
    private class DoodleViewWrapper extends DoodleView {

        /**
         * The drawable-outside setting from before edit mode; it stays null until edit mode is
         * first entered.
         */
        Boolean mLastIsDrawableOutside = null;

        public DoodleViewWrapper(Context context, Bitmap bitmap, IDoodleListener listener) {
            super(context, bitmap, listener);
        }

        public DoodleViewWrapper(Context context, Bitmap bitmap, IDoodleListener listener, IDoodleTouchDetector defaultDetector) {
            super(context, bitmap, listener, defaultDetector);
        }

        public DoodleViewWrapper(Context context, Bitmap bitmap, boolean optimizeDrawing, IDoodleListener listener) {
            super(context, bitmap, optimizeDrawing, listener);
        }

        public DoodleViewWrapper(Context context, Bitmap bitmap, boolean optimizeDrawing, IDoodleListener listener, IDoodleTouchDetector defaultDetector) {
            super(context, bitmap, optimizeDrawing, listener, defaultDetector);
        }

        @Override
        public void addItem(IDoodleItem item) {
            super.addItem(item);
            // Refreshed after super.addItem, so the counts include the new item.
            mFunAdapter.getData().get(3).setSelect(getRedoItemCount() > 0);
            mFunAdapter.getData().get(2).setSelect(getItemCount() > 0);
            mFunAdapter.notifyDataSetChanged();
        }

        @Override
        public void removeItem(IDoodleItem item) {
            super.removeItem(item);
            mFunAdapter.getData().get(3).setSelect(mDoodleView.getRedoItemCount() > 0);
            mFunAdapter.getData().get(2).setSelect(mDoodleView.getItemCount() > 0);
            mFunAdapter.notifyDataSetChanged();
        }

        @Override
        public void setEditMode(boolean editMode) {
            // The button highlight is updated even when the mode does not change, so the button
            // always shows the requested state.
            mFunAdapter.getData().get(mFunAdapter.getData().size() - 1).setSelect(editMode);
            mFunAdapter.notifyDataSetChanged();
            if (editMode == isEditMode()) {
                return;
            }
            super.setEditMode(editMode);
            if (editMode) {
                // On entry the item positions are recorded and drawing outside the image is
                // allowed; the previous flag is kept so it can be put back on exit.
                mTouchGestureListener.setBeforeEditParams(getBeforeEditParams());
                ToastUtils.showShort("进入编辑模式");
                mLastIsDrawableOutside = mDoodle.isDrawableOutside();
                mDoodle.setIsDrawableOutside(true);
            } else {
                mTouchGestureListener.setBeforeEditParams(null);
                ToastUtils.showShort("退出编辑模式");
                // On exit the saved flag is restored and the view is re-centred. The current pen
                // is applied again when nothing is selected. Clearing the selection last lets the
                // selection listener restore the tools from before editing.
                if (mLastIsDrawableOutside != null) {
                    mDoodle.setIsDrawableOutside(mLastIsDrawableOutside);
                }
                mTouchGestureListener.center();
                if (mTouchGestureListener.getSelectedItem() == null) {
                    setPen(getPen());
                }
                mTouchGestureListener.setSelectedItem(null);
            }
        }
    }


}
