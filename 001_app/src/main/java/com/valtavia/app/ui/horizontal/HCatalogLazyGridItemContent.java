package com.valtavia.app.ui.horizontal;

import androidx.compose.foundation.lazy.grid.LazyGridItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.valtavia.app.ui.vertical.CatalogAdapter;
import com.valtavia.app.ui.vertical.VerticalComponentsKt;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

/**
 * Draws one poster tile of the grid, reading each field through the adapter so items of any type
 * can be shown.
 */
public final class HCatalogLazyGridItemContent
        implements Function4<LazyGridItemScope, Integer, Composer, Integer, Unit> {
    private final List<?> items;
    private final CatalogAdapter adapter;
    private final Function1 onOpen;
    private final Map<String, String> categoryName;

    public HCatalogLazyGridItemContent(List<?> items, CatalogAdapter adapter, Function1 onOpen,
            Map<String, String> categoryName) {
        this.items = items;
        this.adapter = adapter;
        this.onOpen = onOpen;
        this.categoryName = categoryName;
    }

    public void invoke(LazyGridItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq");
        int dirty = changed;
        if ((changed & 6) == 0) {
            dirty |= composer.changed(scope) ? 4 : 2;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                        -1117249557,
                        dirty,
                        -1,
                        "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)");
            }
            Object item = items.get(index);
            composer.startReplaceGroup(2058091953);
            ComposerKt.sourceInformation(composer, "CN(item)*197@10676L16,191@10202L517:HCatalog.kt#tccv93");
            // Adapter getters are untyped and each result is cast, so an adapter returning another
            // type fails here with ClassCastException.
            String title = VerticalComponentsKt.displayTitle((String) ((Function1) adapter.getName()).invoke(item));
            Integer year = (Integer) ((Function1) adapter.getYear()).invoke(item);
            // A missing year is dropped from the subtitle rather than shown as text.
            String yearText = year != null ? String.valueOf(year.intValue()) : null;
            // First category of the item that has a known name
            String category = null;
            // Ids without an entry in categoryName are skipped; if none match, the subtitle
            // carries no category.
            for (Object id : (Iterable<?>) ((Function1) adapter.getCategoryIds()).invoke(item)) {
                String name = categoryName.get(id);
                if (name != null) {
                    category = name;
                    break;
                }
            }
            // Joins only the parts present, without truncation: year 2019 and category Drama give
            // "2019 · Drama", and neither gives an empty string.
            String subtitle = CollectionsKt.joinToString(
                    CollectionsKt.listOfNotNull(yearText, category), " · ", "", "", -1, "...", null);
            String poster = (String) ((Function1) adapter.getPoster()).invoke(item);
            Double rating = (Double) ((Function1) adapter.getRating()).invoke(item);
            Float progress = (Float) ((Function1) adapter.getProgress()).invoke(item);
            ComposerKt.sourceInformationMarkerStart(composer, -903426595, "CC(remember):HCatalog.kt#9igjgp");
            // Cached click handler, recreated when the callback or the item change
            boolean invalid = composer.changed(onOpen) | composer.changedInstance(item);
            Object onClick = composer.rememberedValue();
            if (invalid || onClick == Composer.Companion.getEmpty()) {
                onClick = (Function0<Unit>) () -> {
                    onOpen.invoke(item);
                    return Unit.INSTANCE;
                };
                composer.updateRememberedValue(onClick);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            HCatalogKt.PosterTile(
                    title,
                    subtitle,
                    poster,
                    rating,
                    progress,
                    (Function0<Unit>) onClick,
                    null,
                    composer,
                    0,
                    64);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Nothing relevant changed, so the previously emitted tile is kept.
            composer.skipToGroupEnd();
        }
    }

    @Override
    public Unit invoke(LazyGridItemScope scope, Integer index, Composer composer, Integer changed) {
        // Unboxes and delegates; a null index or flags value throws NullPointerException.
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }
}
