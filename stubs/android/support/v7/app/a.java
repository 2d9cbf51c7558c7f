/*
 * Stand-in for the support library's shrunk ActionBar (android.support.v7.app.a): hands on to the framework's
 * action bar. a(), b(), c() and d() are setters whose argument was folded in; each turns one display option
 * on, so that the title and the subtitle show.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

public class a {
    private final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    private void on(int option) {
        bar.setDisplayOptions(option, option);
    }

    public void a() {
        on(ActionBar.DISPLAY_SHOW_HOME);
    }

    public void b() {
        on(ActionBar.DISPLAY_USE_LOGO);
    }

    public void c() {
        on(ActionBar.DISPLAY_SHOW_TITLE);
    }

    public void d() {
        on(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    public void a(Drawable background) {
        bar.setBackgroundDrawable(background);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }

    public void b(CharSequence subtitle) {
        bar.setSubtitle(subtitle);
    }
}
