/*
 * Mutable holder for one function button: a selected flag plus one icon resource id for each
 * state, set and read through plain getters and setters.
 */
package com.lh.doodle;

/**
 * 功能按钮的状态：是否选中，以及选中和未选中时显示的图标
 */
public class FunVO {

    /**
     * Starts false, and both ids start at 0 until they are set.
     */
    private boolean select;
    private int selectResId;
    private int unSelectResId;

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public int getSelectResId() {
        return selectResId;
    }

    public void setSelectResId(int selectResId) {
        this.selectResId = selectResId;
    }

    public int getUnSelectResId() {
        return unSelectResId;
    }

    public void setUnSelectResId(int unSelectResId) {
        this.unSelectResId = unSelectResId;
    }
}
