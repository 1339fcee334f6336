package cyou.guojiale.blog

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servers.BlogServers

/** The error paths the comment jobs rest on (TwikooApi.call), each reached through the stand-in comments API. */
@RunWith(RobolectricTestRunner::class)
class CommentErrorsTest {
    @Test
    fun tooManyRequestsGiveTheRetryCardAndItsRetryLoads() {
        val activity = Screen.launch()
        val texts = try {
            System.setProperty("stubs.comments.requests.per.minute", "0")
            Commenting.open(activity)
        } finally {
            System.clearProperty("stubs.comments.requests.per.minute")
        }
        assertTrue("texts: $texts", texts.containsAll(listOf("\u64cd\u4f5c\u592a\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", "重试")))
        Screen.click(activity.window.decorView, "重试")
        Screen.settle(activity) { "还没有评论" in it }
        assertTrue("还没有评论" in Screen.texts(activity.window.decorView))
    }

    /** A request over the stand-in's 1 MiB gets 400, which fails with the status in the message. */
    @Test
    fun anotherStatusFailsWithTheStatusInItsMessage() {
        BlogServers.start()
        val error = assertThrows(IOException::class.java) {
            TwikooApi(null).send(Commenting.HREF, "", "乙", "yi@example.com", "x".repeat(524_288), "", "")
        }
        assertEquals("\u8bc4\u8bba\u670d\u52a1\u6682\u4e0d\u53ef\u7528\uff08" + 400 + "\uff09", error.message)
    }

    /** The comment replied to is deleted meanwhile: the server's refusal message shows and the reply stays for another try. */
    @Test
    fun aRefusalShowsTheServersMessageAndKeepsTheText() {
        Commenting.profile("小林", "lin@example.com")
        val activity = Screen.launch()
        val other = TwikooApi(null)
        other.send(Commenting.HREF, "", "乙", "yi@example.com", "马上删掉", "", "")
        Commenting.open(activity)
        Screen.click(activity.window.decorView, "回复")
        other.delete(other.load(Commenting.HREF, 0).items.single().id)
        val entry = Commenting.entry(activity)
        entry.setText("还在吗")
        Screen.click(activity.window.decorView, "发送")
        Screen.settle(activity) { "回复的评论不存在" in it }
        assertTrue("回复的评论不存在" in Screen.texts(activity.window.decorView))
        assertEquals("还在吗", entry.text.toString())
    }

    /** Seventy-five replies of 10 000 characters put one page past the 2 MiB that a reply may have. */
    @Test
    fun aPageOverTwoMiBIsRefusedAsTooLarge() {
        val activity = Screen.launch()
        Commenting.post("乙", "yi@example.com", "长楼")
        val root = TwikooApi(null).load(Commenting.HREF, 0).items.single().id
        repeat(75) { Commenting.post("丙", "bing@example.com", "长".repeat(9_990), root, root) }
        val texts = Commenting.open(activity)
        assertTrue("texts: $texts", texts.containsAll(listOf("\u8bc4\u8bba\u6570\u636e\u8fc7\u5927", "重试")))
    }

    /** A reply cut short (the stand-in's comments.response.bytes) is no JSON: the retry card shows the fallback. */
    @Test
    fun aMalformedReplyGivesTheRetryCard() {
        val activity = Screen.launch()
        val texts = try {
            System.setProperty("stubs.comments.response.bytes", "40")
            Commenting.open(activity)
        } finally {
            System.clearProperty("stubs.comments.response.bytes")
        }
        assertTrue("texts: $texts", texts.containsAll(listOf("评论暂时无法加载", "重试")))
    }
}
