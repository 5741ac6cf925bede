package cn.hzw.doodle.imagepicker;

import java.util.List;

/**
 * Holds the image choice callback used by
 * {@link cn.hzw.doodle.dialog.DialogController#showSelectImageDialog}; the choice itself is a
 * plain list dialog, so there is no view to build.
 */
public final class ImageSelectorView {

    /**
     * Not instantiable; only the nested listener is used.
     */
    private ImageSelectorView() {
    }

    /** Result of an image choice. */
    public interface ImageSelectorListener {

        /** The chosen image file paths. */
        void onEnter(List<String> pathList);

        /**
         * Runs on 取消 or back, never after a pick.
         */
        void onCancel();
    }
}
