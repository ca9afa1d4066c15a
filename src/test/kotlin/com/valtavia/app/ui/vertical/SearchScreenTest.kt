/*
 * Drives two Compose screens in UI tests. The first builds a small catalog index with one live
 * channel and two movies, then types into the screen's only text field. It checks the two-letter
 * hint, accent- and case-folded matching, and which movie reaches onOpenMovie. The second renders
 * the home tab and checks that its first clickable node is at least 40 dp wide. It also counts one
 * search request per click.
 */
package com.valtavia.app.ui.vertical

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.CatalogIndex
import com.valtavia.app.ui.AccountState
import com.valtavia.core.catalog.Catalog
import com.valtavia.core.catalog.CatalogSection
import com.valtavia.core.catalog.Category
import com.valtavia.core.catalog.LiveChannel
import com.valtavia.core.catalog.Movie
import kotlin.test.Test
import kotlin.test.assertEquals

class SearchScreenTest {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun searchAsksForTwoLettersThenFindsTheMovie() = runComposeUiTest {
        val cat = listOf(Category("1", "Geral"))
        // Both movies share the year, category "1" and rating, so only their names can tell them
        // apart in a search.
        fun movie(id: Long, name: String) = Movie(id, name, 1999, listOf("1"), id, "mp4", null, 8.1)
        val index = CatalogIndex(
            Catalog(
                live = CatalogSection(cat, listOf(LiveChannel(1, "Canal Um", 1, listOf("1"), null))),
                movies = CatalogSection(cat, listOf(movie(10, "Matrix (1999)"), movie(11, "Central do Brasil"))),
                series = CatalogSection(cat, emptyList()),
                fetchedAtMillis = 0,
            ),
            emptySet(),
        )
        val opened = mutableListOf<Movie>()
        // opened records each movie handed to onOpenMovie, so the click further down can be
        // checked by stream id.
        setContent { SearchScreen(index, onBack = {}, onPlayChannel = {}, onOpenMovie = { opened += it }, onOpenSeries = {}) }

        // One letter is below the two-letter minimum, so the screen shows the hint and no results.
        onNode(hasSetTextAction()).performTextInput("m")
        onNodeWithText("Digite pelo menos 2 letras.").assertIsDisplayed()

        // Accents and case are folded: "MÁT" finds "Matrix", shown without its year.
        onNode(hasSetTextAction()).performTextReplacement("MÁT")
        onNodeWithText("Digite pelo menos 2 letras.").assertDoesNotExist()
        onNodeWithText("Matrix").assertIsDisplayed().performClick()
        // The other movie's folded name contains no "mat", so it must be filtered out and not
        // merely listed after the match.
        onNodeWithText("Central do Brasil").assertDoesNotExist()
        assertEquals(listOf(10L), opened.map { it.streamId })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theHomeHeaderSearchButtonShowsAndOpensSearch() = runComposeUiTest {
        var searches = 0
        // HomeTab gets the Checking account state, empty data and no-op callbacks. Only the fifth
        // argument, which counts searches, is observed.
        setContent { HomeTab(AccountState.Checking, null, emptyList(), 0, { searches++ }, {}, {}, {}, {}, 0, {}, {}, {}, {}) }

        // The header's search button is the first clickable node.
        onAllNodes(hasClickAction())[0].assertWidthIsAtLeast(40.dp).performClick()
        assertEquals(1, searches)
    }
}
