/*
 * Builds two Compose dialogs: one lists credited roles with a linked name under each, and one
 * shares the website link along with a QR code for the beta download. Both dialogs use the same
 * bounded, scrollable surface and the palette constants defined here. CreditName turns any label
 * and URL into a tappable, underlined link, so the share dialog reuses it for the website. The QR
 * bitmap is encoded with ZXing and painted pixel by pixel in the screen's background color.
 * Closing either dialog is left to the caller through onDismiss.
 *
 * Builds the about screen's credits panel. surfaceContent wraps creditsContent in a rounded
 * surface capped at 320 by 420 dp. creditsContent stacks a title and then CreditRole and
 * CreditName entries in a vertically scrolling column, so every entry stays reachable when the cap
 * is smaller than the text. Both lambdas are created once inside the object, and callers reuse the
 * same instances.
 */
package com.mimetor.mimetor

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

private const val BETA_APK_URL = "https://example-app.example/release/beta/example-app.apk"
private const val WEBSITE_URL = "https://example-app.example"
/**
 * Side length in pixels of the square QR bitmap. It is passed as both width and height, so the
 * matrix and the pixel array each cover 512 × 512 = 262,144 pixels.
 */
private const val QR_PIXELS = 512

/**
 * betaQrBitmap parses the same value as its light color so the QR code blends into the dialog
 * surface, and the two must change together.
 */
private val ScreenBackground = Color(0xFFF7F2E8)
private val LabelColor = Color(0xFF111111)
private val MutedColor = Color(0xFF3A342C)
private val LinkColor = Color(0xFF1A4A8A)

/** Credits dialog: the credited roles and names, each name linked. */
@Composable
fun CreditsDialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // Width is capped at 320dp and height at 520dp, so longer content scrolls inside the
        // Column instead of growing the dialog.
        Surface(
            modifier = Modifier.widthIn(max = 320.dp).heightIn(max = 520.dp),
            shape = RoundedCornerShape(12.dp),
            color = ScreenBackground,
        ) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Credits",
                    color = LabelColor,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
                // Top padding separates the role groups; the first gap is smaller because the
                // title already adds 16dp below itself.
                CreditRole("Programming", Modifier.padding(top = 12.dp))
                CreditName("Alex Example", "https://alex.example")
                CreditName("Sam Sample", "https://sam.example")
                CreditRole("Design", Modifier.padding(top = 18.dp))
                CreditName("Jordan Placeholder", "https://jordan.example")
            }
        }
    }
}

/**
 * "Share" dialog: the website link, and a QR code that goes straight to the
 * beta build's .apk file. The QR code is generated on-device.
 */
@Composable
fun ShareDialog(onDismiss: () -> Unit) {
    // remember keeps the encoded bitmap across recompositions, so the encode and the pixel loop
    // run only when ShareDialog enters composition.
    val qr = remember { betaQrBitmap().asImageBitmap() }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.widthIn(max = 320.dp).heightIn(max = 520.dp),
            shape = RoundedCornerShape(12.dp),
            color = ScreenBackground,
        ) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Share",
                    color = LabelColor,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
                // The URL is passed as both the shown text and the link target, so the visible
                // label is the address itself.
                CreditName(WEBSITE_URL, WEBSITE_URL)
                // The 512-pixel bitmap is scaled to fit a 220dp box, whatever the screen density.
                Image(
                    bitmap = qr,
                    contentDescription = "QR code linking to the Example App beta download",
                    modifier = Modifier.padding(top = 16.dp).size(220.dp),
                )
                Text(
                    "Scan to download",
                    color = MutedColor,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}

/** Generate the QR code bitmap for the beta APK URL, in the app's palette. */
private fun betaQrBitmap(): Bitmap {
    // Level H is the strongest QR error correction, so the code still scans when partly damaged. A
    // margin of 1 keeps a one-module quiet zone, narrower than the four modules the QR standard
    // calls for.
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
        EncodeHintType.MARGIN to 1,
    )
    val matrix = QRCodeWriter().encode(
        BETA_APK_URL, BarcodeFormat.QR_CODE, QR_PIXELS, QR_PIXELS, hints
    )
    val pixels = IntArray(QR_PIXELS * QR_PIXELS)
    val dark = 0xFF000000.toInt()
    val light = AndroidColor.parseColor("#F7F2E8")
    // Fills the array row by row at index y * QR_PIXELS + x, e.g. x=3, y=2 gives 1027, which is
    // the layout createBitmap expects when the stride equals the width.
    for (y in 0 until QR_PIXELS) {
        val offset = y * QR_PIXELS
        for (x in 0 until QR_PIXELS) {
            // The matrix is indexed column first, and each set bit becomes an opaque black module.
            pixels[offset + x] = if (matrix[x, y]) dark else light
        }
    }
    return Bitmap.createBitmap(pixels, QR_PIXELS, QR_PIXELS, Bitmap.Config.ARGB_8888)
}

/** Category label above a group of name links. */
@Composable
private fun CreditRole(title: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, and 4dp of bottom padding is added after it.
    Text(
        title,
        color = LabelColor,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        modifier = modifier.padding(bottom = 4.dp),
    )
}

/** One credited name, linked to its URL. */
@Composable
private fun CreditName(name: String, url: String) {
    // withLink marks the appended name as a Url annotation, so Text opens the URL on tap and shows
    // the link style without a click handler.
    val text = buildAnnotatedString {
        withLink(
            LinkAnnotation.Url(
                url = url,
                styles = TextLinkStyles(
                    style = SpanStyle(color = LinkColor, textDecoration = TextDecoration.Underline)
                ),
            )
        ) {
            append(name)
        }
    }
    Text(
        text,
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
    )
}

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
