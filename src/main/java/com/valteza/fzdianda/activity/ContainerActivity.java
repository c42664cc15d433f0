package com.valteza.fzdianda.activity;

/**
 * Hosts the host app's screens in the reader's container: the fragment named by "className",
 * with "bundleExtra1" as its arguments, under a title bar ("title", "showTitleBar",
 * "showHomeBtn"), tagged with this class's name.
 */
public class ContainerActivity extends com.valteza.epub3reader.activity.ContainerActivity {

    public interface ClickRightButton extends com.valteza.epub3reader.activity.ContainerActivity.ClickRightButton {
    }
}
