package cn.hzw.doodle.util;

/** A snapshot of an item's placement, taken when edit mode starts. */
public class DoodleResetParams {

    private float mLocationX;
    private float mLocationY;
    private float mScale = 1;
    private float mRotation;

    public float getLocationX() {
        return mLocationX;
    }

    public void setLocationX(float locationX) {
        mLocationX = locationX;
    }

    public float getLocationY() {
        return mLocationY;
    }

    public void setLocationY(float locationY) {
        mLocationY = locationY;
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }
}
