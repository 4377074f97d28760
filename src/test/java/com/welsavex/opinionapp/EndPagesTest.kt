/*
 * Checks how EndPages matches a URL to its page type, which pages count as errors, and which
 * message each error page gives.
 */
package com.welsavex.opinionapp

import com.welsavex.opinionapp.entities.response.EndPages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EndPagesTest {

    /**
     * One short string per page URL, with the sixth left null, so each lookup below can only match
     * one page.
     */
    private val pages = EndPages("e", "l", "c", "q", "d", null, "p", "s", "r", "f")

    @Test
    fun typeLookupGivesTheKeyOfTheMatchingPage() {
        assertEquals(EndPages.LATE_SCREEN_OUT, pages.getEndPageType("l"))
        assertEquals(EndPages.SURVEY_FINISHED, pages.getEndPageType("f"))
        // A URL that matches no page gives an empty string, not null.
        assertEquals("", pages.getEndPageType("x"))
    }

    @Test
    fun errorPagesAndTheirMessages() {
        assertTrue(pages.isErrorEndPageUrl("q"))
        assertFalse(pages.isErrorEndPageUrl("c"))
        assertFalse(pages.isErrorEndPageUrl("l"))
        assertFalse(pages.isErrorEndPageUrl("r"))
        assertEquals(R.string.survey_error_quota_full, pages.getErrorEndPageMessage("q"))
        assertEquals(R.string.survey_error_profiling_terminate, pages.getErrorEndPageMessage("p"))
        // A URL with no error message of its own falls back to the general error.
        assertEquals(R.string.error_general, pages.getErrorEndPageMessage("c"))
    }
}
