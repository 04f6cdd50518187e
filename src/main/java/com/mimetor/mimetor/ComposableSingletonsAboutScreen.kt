/*
 * Builds the about screen's credits panel. surfaceContent wraps creditsContent in a rounded
 * surface capped at 320 by 420 dp. creditsContent stacks a title and then CreditRole and
 * CreditName entries in a vertically scrolling column, so every entry stays reachable when the cap
 * is smaller than the text. Both lambdas are created once inside the object, and callers reuse the
 * same instances.
 */
package com.mimetor.mimetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of the about screen: a rounded surface holding a scrollable
 * credits column.
 */
internal object ComposableSingletonsAboutScreen {
    /**
     * The scroll state is remembered in composition, so the scroll position survives recomposition
     * but resets when this content leaves composition.
     */
    val creditsContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Credits",
                modifier = Modifier.padding(bottom = 16.dp),
                color = LabelColor,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )

            CreditRole("Design Lead")
            CreditName(
                "Alex Rivera",
                "https://alex-rivera.example",
            )

            // Top padding separates the second entry from the first. The first role needs none
            // because the title above already has bottom padding.
            CreditRole(
                "Technical Lead",
                Modifier.padding(top = 16.dp),
            )
            CreditName(
                "Sam Carter",
                "https://github.com/example-user",
            )
        }
    }

    /**
     * The size caps only bound the surface from above, so smaller content shrinks it and larger
     * content scrolls inside it.
     */
    val surfaceContent: @Composable () -> Unit = {
        Surface(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .heightIn(max = 420.dp),
            shape = RoundedCornerShape(12.dp),
            color = ScreenBackground,
            content = creditsContent,
        )
    }
}
