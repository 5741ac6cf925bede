package cn.hzw.doodle.util;

/** A snapshot of an item's placement, taken when edit mode starts. */
public class DoodleResetParams {

    private float mLocationX;
    private float mLocationY;
    /**
     * 1 means the item at the size it was created with, as in IDoodleItem#getScale.
     */
    private float mScale = 1;
    /**
     * Stored in degrees, like IDoodleItem#getItemRotate.
     */
    private float mRotation;

    public void setLocationX(float locationX) {
        mLocationX = locationX;
    }

    public void setLocationY(float locationY) {
        mLocationY = locationY;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }
}
