package cn.hzw.doodle.core;

/** Told when a selectable item changes. */
public interface IDoodleItemListener {

    /**
     * One of these values is passed to onPropertyChanged.
     */
    int PROPERTY_LOCATION = 1;
    int PROPERTY_SCALE = 2;
    /** The text of a text item or the bitmap of a bitmap item. */
    int PROPERTY_CONTENT = 3;

    /**
     * Gets one of the PROPERTY_ constants above.
     */
    void onPropertyChanged(int property);
}
