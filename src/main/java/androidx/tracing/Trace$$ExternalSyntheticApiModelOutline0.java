/*
 * Static one-line helpers that each build a notification, class-loader or java.nio.file exception
 * object, or make one call on an AppBarLayout, and return the result directly. They share no state
 * and need no call order. Overloads of m differ only by parameter list.
 */
package androidx.tracing;

import android.app.Notification;
import android.app.NotificationChannel;

import com.google.android.material.appbar.AppBarLayout;

import dalvik.system.DelegateLastClassLoader;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.NoSuchFileException;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    /**
     * The id, user-visible name and importance level go unchecked into the NotificationChannel
     * constructor.
     */
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * The returned loader searches the given dex path before its parent, reversing the usual
     * parent-first lookup.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static /* synthetic */ FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    /**
     * The strings are file, other file and reason, in that order.
     */
    public static /* synthetic */ FileSystemException m(String str, String str2, String str3) {
        return new FileSystemException(str, str2, str3);
    }

    public static /* synthetic */ FileSystemLoopException m_2(String str) {
        return new FileSystemLoopException(str);
    }

    public static /* synthetic */ NoSuchFileException m_3(String str, String str2, String str3) {
        return new NoSuchFileException(str, str2, str3);
    }

    public static /* synthetic */ void m_4() {
    }

    /**
     * True marks the app bar as a keyboard navigation cluster; false clears that mark.
     */
    public static /* synthetic */ void m(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setKeyboardNavigationCluster(z);
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }

    public static /* synthetic */ void m$3() {
    }
}
