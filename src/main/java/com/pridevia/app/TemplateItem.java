package com.pridevia.app;

/**
 * A scene template entry of the director's template bar; carried as the drag local state by
 * DragTouchListener and loaded when dropped on the preview.
 */
public final class TemplateItem {
    public final String name;

    public TemplateItem(String name) {
        this.name = name;
    }
}
