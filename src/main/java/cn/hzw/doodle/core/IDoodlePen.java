package cn.hzw.doodle.core;

/** A drawing tool. */
public interface IDoodlePen {

    /** True for pens whose tap creates a selectable item (text, bitmap) instead of a stroke. */
    boolean isSelectable();
}
