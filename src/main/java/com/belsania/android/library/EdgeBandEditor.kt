/*
 * Edits the four edge bands of a panel in a dialog and draws a small icon summarising them. The
 * dialog keeps a draft copy of the panel's bands, draws a preview with one line per side, and
 * shows one button per side. A button opens MaterialLibrary, and its pick replaces that side of
 * the draft. Confirm passes the normalized draft to save, while cancel or dismiss drops it.
 * EdgeBandIcon only reads the bands it is given.
 */
package com.belsania.android.library

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.belsania.android.data.model.EdgeBands
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Solution
import com.belsania.android.results.edgeBandColors
import com.belsania.android.results.edgeBandPalette
import com.belsania.android.ui.theme.InputOptionGreen

@Composable
fun EdgeBandEditor(
    panel: Panel,
    dismiss: () -> Unit,
    save: (EdgeBands) -> Unit,
    panels: List<Panel> = listOf(panel)
) {
    // Remembered without keys, so a later change to panel does not reset a draft that is already
    // shown.
    var draft by remember { mutableStateOf(panel.edge.normalized()) }
    var side by remember { mutableStateOf<Int?>(null) }; val values=listOf(draft.top,draft.left,draft.bottom,draft.right); val labels=listOf("上边" to panel.width,"左边" to panel.height,"下边" to panel.width,"右边" to panel.height)
    // The edited panel is swapped for its draft, so preview colours are worked out across all
    // panels with unsaved edits included.
    val previewColors = edgeBandColors(Solution(), panels.map { if (it.id == panel.id) it.copy(edge=draft) else it })
    AlertDialog(onDismissRequest=dismiss,confirmButton={TextButton(onClick={save(draft.normalized())}){Text("确定")}},dismissButton={TextButton(onClick=dismiss){Text("取消")}},title={Text("封边设置")},text={Column(horizontalAlignment = Alignment.Start) {
        Canvas(Modifier.fillMaxWidth().height(120.dp).padding(16.dp).semantics{contentDescription="部件封边预览"}){val w=size.width;val h=size.height
            // A band name with no colour falls back to the first palette colour. A side with no
            // band is drawn gray at 2dp, and a banded side at 5dp.
            listOf(Offset.Zero to Offset(w,0f),Offset.Zero to Offset(0f,h),Offset(0f,h) to Offset(w,h),Offset(w,0f) to Offset(w,h)).forEachIndexed{i,p->drawLine(if(values[i]!=null)Color(previewColors[values[i]] ?: edgeBandPalette.first()) else Color.Gray,p.first,p.second,(if(values[i]==null)2.dp else 5.dp).toPx())}
        }
        labels.forEachIndexed{i,(n,d)->TextButton(onClick={side=i},modifier=Modifier.fillMaxWidth()){Text("$n · $d：${values[i] ?: "无封边"}")}}
    } } )
    // A blank pick becomes null, which clears that side. Index 3 is reached through else.
    side?.let{i->MaterialLibrary(values[i] ?: "",{side=null},{draft=when(i){0->draft.copy(top=it.ifBlank{null});1->draft.copy(left=it.ifBlank{null});2->draft.copy(bottom=it.ifBlank{null});else->draft.copy(right=it.ifBlank{null})};side=null},"封边库","edge-library","封边","无封边","")}
}

@Composable
fun EdgeBandIcon(edge: EdgeBands) { val e=edge.normalized(); val color=MaterialTheme.colorScheme.outlineVariant
    // s is the width minus the inset, so on a 24dp canvas each line runs from 4dp to 20dp.
    Canvas(Modifier.size(24.dp)){val inset=4.dp.toPx();val s=size.width-inset
        listOf(e.top to (Offset(inset,inset) to Offset(s,inset)),e.left to (Offset(inset,inset) to Offset(inset,s)),e.bottom to (Offset(inset,s) to Offset(s,s)),e.right to (Offset(s,inset) to Offset(s,s)))
            .forEach{(t,p)->drawLine(if(t==null)color else InputOptionGreen,p.first,p.second,if(t==null)1.dp.toPx()else 2.5f.dp.toPx(),StrokeCap.Square)}
    }
}
