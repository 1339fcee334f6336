/*
 * Builds Compose text styles for each CouiTextKind and draws text with them. Text takes a cached
 * base style from rememberCouiTextStyle, adds color and alignment, and hands it to BasicText. The
 * private style builder picks a platform Typeface (the theme's dialog title family for SheetTitle,
 * otherwise kind.family at the given weight) and converts the size to pixels. It then passes the
 * line spacing from couiLineSpacing into couiTextStyle and remembers the result per kind, weight,
 * size, configuration, density and resolved font.
 */
package com.ralbevio.coui.text

import android.graphics.Typeface
import android.os.Build
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.ralbevio.coui.theme.CouiTheme
import kotlin.math.roundToInt

/**
 * An unspecified color falls back to CouiTheme.contentColor. SheetTitle defaults to one ellipsized
 * line, while every other kind gets unlimited lines with clipping.
 */
@Composable fun Text(modifier:Modifier=Modifier,text:String,kind:CouiTextKind,color:Color=Color.Unspecified,onLineCount:(Int)->Unit={},textAlign:TextAlign?=null,maxLines:Int=if(kind==CouiTextKind.SheetTitle)1 else Int.MAX_VALUE,overflow:TextOverflow=if(kind==CouiTextKind.SheetTitle)TextOverflow.Ellipsis else TextOverflow.Clip){val base=rememberCouiTextStyle(kind);val resolvedColor=if(color!=Color.Unspecified)color else CouiTheme.contentColor
    val resolvedAlign=textAlign?:when(kind){CouiTextKind.ItemTitle,CouiTextKind.ItemSummary,CouiTextKind.GroupFooter->TextAlign.Start;else->TextAlign.Center}
    // The callback is remembered with onLineCount as its key, so BasicText keeps the same lambda
    // across recompositions until the caller passes a new one. It reports only the line count.
    val style=base.copy(color=resolvedColor,textAlign=resolvedAlign);val callback=remember(onLineCount){{r:TextLayoutResult->onLineCount(r.lineCount)}}
    BasicText(text=text,modifier=modifier,style=style,onTextLayout=callback,overflow=overflow,maxLines=maxLines)}
@Composable fun rememberCouiTextStyle(kind:CouiTextKind):TextStyle=rememberCouiTextStyle(kind,kind.weight)
/**
 * Android sets fontWeightAdjustment to Int.MAX_VALUE when no adjustment is defined, and then the
 * kind's weight is kept. Otherwise the adjustment is added and clamped to 1..1000; for example,
 * weight 500 with adjustment 300 gives 800.
 */
@Composable fun rememberCouiSystemTextStyle(kind:CouiTextKind,size:Float=kind.size):TextStyle{val weight=kind.weight;val adjust=LocalConfiguration.current.fontWeightAdjustment;return rememberCouiTextStyle(kind,if(adjust!=Int.MAX_VALUE)(weight+adjust).coerceIn(1,1_000)else weight,size)}
@Composable private fun rememberCouiTextStyle(kind:CouiTextKind,weight:Int,size:Float=kind.size):TextStyle{val configuration=LocalConfiguration.current;val density=LocalDensity.current;val dialogTitleFontFamily=if(kind==CouiTextKind.SheetTitle)CouiTheme.typography.dialogTitleFontFamily else null
    // The resolution runs outside remember on every composition, and its Typeface is one of the
    // remember keys below.
    val dialogTitleFont=dialogTitleFontFamily?.let{LocalFontFamilyResolver.current.resolve(it,FontWeight(weight),FontStyle.Normal,FontSynthesis.None).value as Typeface}
    return remember(kind,weight,size,configuration,density,dialogTitleFont){val baseFont=dialogTitleFont?:Typeface.create(Typeface.create(kind.family,Typeface.NORMAL),weight,false)
        // ItemValue is scaled by density alone, so it skips the user's font scale and is not
        // rounded. Other kinds go through sp and are rounded to whole pixels; for example, 17sp at
        // scale 1 and density 2.75 gives 46.75, which rounds to 47.
        val fontSize=if(kind==CouiTextKind.ItemValue)size*density.density else with(density){size.sp.toPx()}.roundToInt().toFloat()
        val style=couiTextStyle(baseFont,weight,fontSize,couiLineSpacing(kind),kind!=CouiTextKind.TopBar&&kind!=CouiTextKind.HomeTitle,density)
        if(kind==CouiTextKind.SheetTitle)style.copy(letterSpacing=0.sp)else style}}
/**
 * Each kind has one multiplier for API 35 (VANILLA_ICE_CREAM) and above and another for older
 * releases. HomeTitle always uses 1.
 */
private fun couiLineSpacing(kind:CouiTextKind)=when(kind){CouiTextKind.ItemTitle->if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM)1.158f else 1.05f
CouiTextKind.ItemSummary->if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM)1.1739f else 1.10f
CouiTextKind.GroupTitle,CouiTextKind.GroupFooter->if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM)1.143f else 1f
CouiTextKind.TopBar,CouiTextKind.SheetTitle->if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM)1.1429f else 1.15f
CouiTextKind.HomeTitle->1f
CouiTextKind.Search->if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM)1.1321f else 1.10f
CouiTextKind.ItemValue->if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM)1.2245f else 1.10f}
