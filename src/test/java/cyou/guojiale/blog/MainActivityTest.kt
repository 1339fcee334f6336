package cyou.guojiale.blog

import android.app.AlertDialog
import android.os.Looper
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsHomeWithDailyCardSeedArticlesAndTheDock() {
        val texts = Screen.texts(Screen.launch().window.decorView)
        assertTrue("texts: $texts", texts.containsAll(listOf(
            "小林的博客", "今日摘句", "最近更新", "《蛊真人》诗词摘抄三十一则", "薛定谔方程笔记", "首页", "文章", "项目", "我的")))
    }

    @Test
    fun dockTabOpensItsPage() {
        val activity = Screen.launch()
        Screen.tap(activity, "项目")
        Screen.settle(activity) { "小林的工具箱" in it }
        val texts = Screen.texts(activity.window.decorView)
        assertTrue("texts: $texts", texts.containsAll(listOf("小林的工具箱", "公式计算器", "单摆模拟")))
    }

    @Test
    fun dockHidesOnScrollDownAndComesBackOnScrollUp() {
        val activity = Screen.launch()
        val page = Screen.views(activity.window.decorView).filterIsInstance<ScrollView>().first()
        val step = (10 * activity.resources.displayMetrics.density).toInt()
        fun scrollBy(steps: Int) = repeat(Math.abs(steps)) {
            page.scrollBy(0, if (steps > 0) step else -step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        scrollBy(12)
        assertFalse("dock still shown", "首页" in Screen.texts(activity.window.decorView))
        // 30 dp back up, still far from the top: the dock returns.
        scrollBy(-3)
        assertTrue("dock not shown again", "首页" in Screen.texts(activity.window.decorView))
    }

    /** The profile's admin button, the dialog's gate and its message all go by MAIL. */
    @Test
    fun theAdminAddressReachesThePasswordDialog() {
        RuntimeEnvironment.getApplication().getSharedPreferences("reader", 0).edit()
            .putString("nick", "小林").putString("mail", "author@blog.example").commit()
        val activity = Screen.launch()
        Screen.tap(activity, "我的")
        val button = Screen.views(activity.window.decorView).filterIsInstance<TextView>().first { it.text == "验证管理员" }
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("author@blog.example", shadowOf(dialog).message)
    }

    /** Appearance: COUI 17 from the style menu, then the floating dock; both stored and the dock rebuilt. */
    @Test
    fun appearanceSwitchesToTheFloatingCouiDock() {
        val activity = Screen.launch()
        Screen.tap(activity, "我的")
        Screen.views(activity.window.decorView).filterIsInstance<TextView>().first { it.text == "外观" }
            .let { (it.parent.parent as android.view.View).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        Screen.tap(activity, "界面风格")
        val menu = ShadowDialog.getLatestDialog().window!!.decorView
        (Screen.views(menu).filterIsInstance<TextView>().first { it.text == "COUI 17" }.parent as android.view.View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        Screen.tap(activity, "悬浮底栏")
        val prefs = activity.getSharedPreferences("appearance", 0)
        assertEquals(2, prefs.getInt("uiStyle", 0))
        assertTrue(prefs.getBoolean("floating", false))
        val texts = Screen.texts(activity.window.decorView)
        // The floating COUI dock has three tabs; the profile is its avatar action.
        assertTrue("texts: $texts", texts.containsAll(listOf("外观", "COUI 17", "首页", "文章", "项目")) && "我的" !in texts)
    }
}
