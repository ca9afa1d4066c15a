package com.valtavia.app.ui.horizontal;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;

import com.valtavia.app.data.CategoryCount;

import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.text.StringsKt;

/**
 * Draws one category row of the side list for the item at a given index.
 */
public final class HCatalogLazyItemContent
        implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<CategoryCount> items;
    private final MutableState<String> filterDelegate;
    private final MutableState<String> queryDelegate;
    private final Function1<Boolean, Modifier> focusIfSelected;

    public HCatalogLazyItemContent(List<CategoryCount> items, MutableState<String> filterDelegate,
            MutableState<String> queryDelegate, Function1<Boolean, Modifier> focusIfSelected) {
        this.items = items;
        this.filterDelegate = filterDelegate;
        this.queryDelegate = queryDelegate;
        this.focusIfSelected = focusIfSelected;
    }

    public void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty = changed;
        // Scope and index are checked only when the incoming flags leave their state unknown; the
        // resulting bits decide whether the row can be skipped.
        if ((changed & 6) == 0) {
            dirty |= composer.changed(scope) ? 4 : 2;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // Index must lie within items, otherwise this throws.
            CategoryCount c = items.get(index);
            composer.startReplaceGroup(219849013);
            ComposerKt.sourceInformation(composer, "CN(c)*144@7116L38,144@7036L161:HCatalog.kt#tccv93");
            String title = c.getCategory().getName();
            Integer count = c.getCount();
            // A row counts as selected only while the filter equals this category's id and the
            // query is blank, so any typed query deselects every row.
            boolean selected = Objects.equals(filterDelegate.getValue(), c.getCategory().getId())
                    && StringsKt.isBlank(queryDelegate.getValue());
            ComposerKt.sourceInformationMarkerStart(composer, -1655473645, "CC(remember):HCatalog.kt#9igjgp");
            // Cached click handler, recreated when the states or the category change
            boolean invalid = composer.changed(filterDelegate)
                    | composer.changedInstance(c)
                    | composer.changed(queryDelegate);
            Object onClick = composer.rememberedValue();
            if (invalid || onClick == Composer.Companion.getEmpty()) {
                // Choosing a category also clears the query, which makes the chosen row selected
                // on the next pass.
                onClick = (Function0<Unit>) () -> {
                    filterDelegate.setValue(c.getCategory().getId());
                    queryDelegate.setValue("");
                    return Unit.INSTANCE;
                };
                composer.updateRememberedValue(onClick);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            // Focus depends on the filter alone, not the query, so a row can keep focus while a
            // search removes its highlight.
            HComponentsKt.HSideItem_FV1VA1c(
                    title,
                    count,
                    selected,
                    (Function0<Unit>) onClick,
                    focusIfSelected.invoke(Objects.equals(filterDelegate.getValue(), c.getCategory().getId())),
                    null,
                    composer,
                    0,
                    32);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Nothing relevant changed, so the previously emitted row is kept.
            composer.skipToGroupEnd();
        }
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        // Unboxes and delegates; a null index or flags value throws NullPointerException.
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }
}
