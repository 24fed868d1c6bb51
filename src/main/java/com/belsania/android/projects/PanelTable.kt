/*
 * Renders an editable grid of panels for one section, with a heading action bar, a header row, one
 * row per panel, and dialogs for row actions, materials, edge banding, stock import and a failure
 * notice. The composable never keeps its own copy of the rows: every edit builds a whole new list
 * and hands it to change, so the caller owns the data. Local state only records which dialog is
 * open and which panel id it targets, and dialogs look that id up in the current rows. A non-null
 * selection switches the grid into a read-only selection mode in which rows toggle through
 * onCheck. New blank rows always come from blankPanel, and any exception it throws is caught and
 * turned into the failure dialog.
 */
package com.belsania.android.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belsania.android.R
import com.belsania.android.data.model.Options
import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.editPanelAndAppendBlank
import com.belsania.android.library.EdgeBandEditor
import com.belsania.android.library.EdgeBandIcon
import com.belsania.android.library.MaterialLibrary
import com.belsania.android.library.StockLibrary
import com.belsania.android.library.importStockTemplate
import com.belsania.android.settings.ProjectDefaults
import com.belsania.android.ui.components.ClearFocusWhenKeyboardHides
import com.belsania.android.ui.components.ChoiceRow
import com.belsania.android.ui.components.SettingRow
import com.belsania.android.ui.components.ToggleRow
import com.belsania.android.ui.components.acceptsNumericInput
import com.belsania.android.ui.components.rememberEndEditing
import com.belsania.android.ui.theme.InputOptionGreen

/**
 * Heading bar for a section. The icon is picked by exact title match: "板材" gives the stock-sheet
 * icon, "部件" gives the parts-table icon, and any other title gives the project-options icon. The
 * title has weight 1f, so the actions are pushed to the end of the row.
 */
@Composable
fun SectionHeading(title:String,actions:@Composable RowScope.()->Unit={}){Surface(color=MaterialTheme.colorScheme.secondary,contentColor=MaterialTheme.colorScheme.onSecondary){Row(Modifier.fillMaxWidth().heightIn(min=48.dp).padding(start=16.dp,end=4.dp),verticalAlignment=Alignment.CenterVertically){Icon(painterResource(when(title){"板材"->R.drawable.ic_stock_sheet;"部件"->R.drawable.ic_parts_table;else->R.drawable.ic_project_options}),null);Spacer(Modifier.width(12.dp));Text(title,style=MaterialTheme.typography.titleMedium,modifier=Modifier.weight(1f));actions()}}}

/**
 * Callers get a full replacement list through change and must pass it back in as rows. The
 * defaults lambda is called only when a blank panel is needed, so a broken default only shows up
 * at that moment.
 */
@Composable
fun PanelTable(title:String,rows:List<Panel>,options:Options,defaults:()->ProjectDefaults={ProjectDefaults()},onSelect:(()->Unit)?=null,selection:Set<String>?=null,enabled:Boolean=true,onCheck:(String,Boolean)->Unit={_,_->},onEnabled:(Boolean)->Unit={},modifier:Modifier=Modifier,change:(List<Panel>)->Unit){
    ClearFocusWhenKeyboardHides()
    // The dialogs track panels by id rather than by index, so they keep pointing at the same panel
    // as rows are edited or deleted. endEditing is called before every button action.
    val endEditing=rememberEndEditing();var showDefaultsFailure by remember{mutableStateOf(false)};var showStockLibrary by remember{mutableStateOf(false)};var editingPanel by remember{mutableStateOf<Panel?>(null)};var choosingMaterialId by remember{mutableStateOf<String?>(null)};var edgeEditId by remember{mutableStateOf<String?>(null)}
    Column(modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)){
        // Heading actions appear only in edit mode, meaning enabled is true and no selection is
        // passed. Selection mode shows a bare heading.
        SectionHeading(title){if(enabled&&selection==null){
            // Only the "板材" section offers stock-library import.
            if(title=="板材")IconButton(onClick={endEditing();showStockLibrary=true}){Icon(painterResource(R.drawable.ic_import_stock),AppStrings.StockLibrary)}
            // Opens the row-actions dialog on the last row. The button is disabled on an empty
            // list, and lastOrNull guards the empty case as well.
            IconButton({endEditing();editingPanel=rows.lastOrNull()},enabled=rows.isNotEmpty()){Icon(painterResource(R.drawable.ic_edit_action),AppStrings.RowActions)}
            onSelect?.let{IconButton({endEditing();it()},enabled=rows.isNotEmpty()){Icon(painterResource(R.drawable.ic_checklist),AppStrings.BatchEdit)}}
            // If blankPanel throws, change is never called, the rows stay as they are, and the
            // failure dialog opens instead.
            IconButton({endEditing();try{change(rows+blankPanel(defaults,title))}catch(e:Exception){showDefaultsFailure=true}}) { Icon(
                painterResource(R.drawable.ic_panel_add),
                AppStrings.AddRow
            ) }
        }}
        // The edge column appears only in the "部件" section and only when edge banding is turned on
        // in the options.
        val showEdge=title=="部件"&&options.considerEdgeBanding
        // The order of this list must match the order of the cells in each row, because the text
        // cells use columns[c] for c from 0 to 3. For example, with material and orientation on,
        // the columns are 长, 宽, 数量, 标签, 材料, 纹理.
        val columns=buildList{addAll(listOf("长","宽","数量","标签"))
            if(options.considerMaterial)add("材料");if(options.considerOrientation)add("纹理");if(showEdge)add("封边")}
        // IntrinsicSize.Min lets every cell fillMaxHeight to the height of the tallest cell, so
        // the grid borders line up.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min),verticalAlignment=Alignment.Top){
            val gridLine=MaterialTheme.colorScheme.outlineVariant
            // Shows Off when nothing is selected and On when the selected count equals the row
            // count; anything in between is Indeterminate. A click passes true unless everything
            // is already selected. For example, with 3 rows and 1 selected, the box shows
            // Indeterminate and a click sends onEnabled(true).
            if(selection!=null){Box(Modifier.width(48.dp).fillMaxHeight().border(0.5.dp,gridLine),Alignment.Center){TriStateCheckbox(if(selection.isEmpty())ToggleableState.Off else if(selection.size==rows.size)ToggleableState.On else ToggleableState.Indeterminate,{onEnabled(selection.size!=rows.size)},Modifier.semantics{contentDescription="全选"+title},enabled&&rows.isNotEmpty())}}
            // Each column gets weight 1f, so all columns share the width equally after the fixed
            // 48dp checkbox column.
            columns.forEach{col->Box(Modifier.weight(1f).fillMaxHeight().heightIn(min=40.dp).border(0.5.dp,gridLine),Alignment.Center){Text(col,style=MaterialTheme.typography.titleMedium)}}
        }
        // In selection mode the whole row is the toggle target and reports the new value through
        // onCheck(panel.id, it). The stateDescription reflects panel.enabled in both modes.
        rows.forEachIndexed{index,panel->Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).then(if(selection!=null)Modifier.toggleable(value=panel.id in selection,enabled=enabled,role=Role.Checkbox){onCheck(panel.id,it)}.semantics{contentDescription="选择$title 第${index+1}行"} else Modifier).semantics{stateDescription=if(panel.enabled)"参与计算" else "已排除计算"}){
            // This checkbox has a null change handler, so it only displays the state and the row's
            // toggleable receives the click.
            if(selection!=null)Box(Modifier.width(48.dp).fillMaxHeight(),Alignment.Center){Checkbox(panel.id in selection,null,enabled=enabled)}
            // Cell c maps to height, width, count and label. Edit mode keeps a local
            // TextFieldValue per panel id and column, so cursor and selection survive
            // recomposition. If the outside value differs, the text is replaced with the cursor at
            // the end, and SideEffect writes that back. Gaining focus selects all the text. The
            // label (c=3) accepts any input, while the others pass acceptsNumericInput with true
            // for height and width and false for count. Rejected input leaves the field unchanged.
            // A cursor-only change updates t without calling change.
            listOf(panel.height,panel.width,panel.count,panel.label).forEachIndexed{c,value->
                Box(Modifier.weight(1f).fillMaxHeight().heightIn(min=48.dp).border(0.5.dp,MaterialTheme.colorScheme.outlineVariant),Alignment.Center){if(selection!=null)Text(value,Modifier.fillMaxWidth().padding(horizontal=4.dp,vertical=12.dp),color=if(panel.enabled)MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,textDecoration=if(panel.enabled)null else TextDecoration.LineThrough,textAlign=TextAlign.Center,style=MaterialTheme.typography.bodyLarge)else{var t by remember(panel.id,c){mutableStateOf(TextFieldValue(value))};var focused by remember(panel.id,c){mutableStateOf(false)};val displayed=if(t.text==value)t else t.copy(text=value,selection=TextRange(value.length),composition=null);SideEffect{t=displayed};LaunchedEffect(focused){if(focused)t=t.copy(selection=TextRange(0,t.text.length))};BasicTextField(displayed,{next->val text=next.text;if(c>2||acceptsNumericInput(text,c<2)){t=next;if(text!=value){val edited=when(c){0->panel.copy(height=text);1->panel.copy(width=text);2->panel.copy(count=text);else->panel.copy(label=text)};try{change(editPanelAndAppendBlank(rows,edited,title=="板材"){blankPanel(defaults,title)})}catch(e:Exception){showDefaultsFailure=true}}}},Modifier.fillMaxWidth().onFocusChanged{focused=it.isFocused}.padding(horizontal=4.dp,vertical=12.dp).semantics{contentDescription="$title 第${index+1}行 ${columns[c]}"},enabled=enabled,textStyle=MaterialTheme.typography.bodyLarge.copy(color=if(panel.enabled)MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,textDecoration=if(panel.enabled)null else TextDecoration.LineThrough,textAlign=TextAlign.Center),keyboardOptions=KeyboardOptions(keyboardType=when(c){0,1->KeyboardType.Decimal;2->KeyboardType.Number;else->KeyboardType.Text}),singleLine=true,cursorBrush= SolidColor(
                    MaterialTheme.colorScheme.primary
                ))}}
            }
            // The "DEFAULT_MATERIAL" value is shown as "选择". In edit mode a tap records the panel
            // id, which opens MaterialLibrary below.
            if(options.considerMaterial)Box(Modifier.weight(1f).fillMaxHeight().heightIn(min=48.dp).border(0.5.dp,MaterialTheme.colorScheme.outlineVariant),Alignment.Center){if(selection!=null)Text(panel.material.takeUnless{it=="DEFAULT_MATERIAL"}?:"选择",Modifier.fillMaxWidth(),color=InputOptionGreen,textAlign=TextAlign.Center,overflow=TextOverflow.Ellipsis,maxLines=1,style=MaterialTheme.typography.bodySmall)else TextButton({endEditing();choosingMaterialId=panel.id},Modifier.fillMaxSize().semantics{contentDescription="$title 第${index+1}行 材料"},enabled=enabled,colors=ButtonDefaults.textButtonColors(contentColor=InputOptionGreen),contentPadding=PaddingValues(2.dp)){Text(panel.material.takeUnless{it=="DEFAULT_MATERIAL"}?:"选择",Modifier.fillMaxWidth(),textAlign=TextAlign.Center,overflow=TextOverflow.Ellipsis,maxLines=1,style=MaterialTheme.typography.bodySmall)}}
            // Stored values outside 0 to 2 are shown as 0. The labels and images are indexed by
            // the same normalized value.
            if(options.considerOrientation)Box(Modifier.weight(1f).fillMaxHeight().heightIn(min=48.dp).border(0.5.dp,MaterialTheme.colorScheme.outlineVariant),Alignment.Center){val orientation=panel.orientation.takeIf{it in 0 until 3}?:0;val labels=listOf("无纹理","沿宽度","沿长度");val image=listOf(R.drawable.grain_none,R.drawable.grain_horizontal,R.drawable.grain_vertical)[orientation]
                // A tap cycles through 0, 1, 2 and back to 0, starting from the normalized value.
                // A stored value of 5 is shown as 0, so one tap turns it into 1.
                if(selection!=null)Icon(painterResource(image),labels[orientation],Modifier.size(18.dp),tint=InputOptionGreen)else TextButton({endEditing();change(rows.map{r->if(r.id==panel.id)r.copy(orientation=(orientation+1)%3)else r})},Modifier.fillMaxSize().semantics{contentDescription="$title 第${index+1}行 纹理";stateDescription=labels[orientation]},enabled=enabled,colors=ButtonDefaults.textButtonColors(contentColor=InputOptionGreen),contentPadding=PaddingValues(2.dp)){Icon(painterResource(image),null,Modifier.size(18.dp))}}
            // The spoken state lists the sides that have a band, in the order top, left, bottom,
            // right. For example, bands on top "A" and right "B" give "上边：A，右边：B". With no bands
            // the joined string is blank, so "无封边" is used.
            if(showEdge)Box(Modifier.weight(1f).fillMaxHeight().heightIn(min=48.dp).border(0.5.dp,MaterialTheme.colorScheme.outlineVariant),Alignment.Center){if(selection!=null)EdgeBandIcon(panel.edge)else TextButton({endEditing();edgeEditId=panel.id},Modifier.fillMaxSize().semantics{contentDescription="$title 第${index+1}行 封边";stateDescription=listOf("上边" to panel.edge.top,"左边" to panel.edge.left,"下边" to panel.edge.bottom,"右边" to panel.edge.right).mapNotNull{(side,band)->band?.let{"$side：$it"}}.joinToString("，").ifBlank{"无封边"}},enabled=enabled,contentPadding=PaddingValues(2.dp)){EdgeBandIcon(panel.edge)}}
        }}
    }
    // The library closes only when the import succeeds. On an exception it stays open and the
    // failure dialog appears as well.
    if(showStockLibrary)StockLibrary({showStockLibrary=false},{template->try{change(importStockTemplate(rows,template){blankPanel(defaults,title)});showStockLibrary=false}catch(e:Exception){showDefaultsFailure=true}})
    if(showDefaultsFailure)AlertDialog(onDismissRequest={showDefaultsFailure=false},confirmButton={TextButton(onClick={endEditing();showDefaultsFailure=false}){Text(AppStrings.Close)}},title={Text(AppStrings.DefaultsUnavailable)},text={Text(AppStrings.ProjectDefaultsCorrupt)})
    // The editor shows only while the id still matches a row. Saving replaces just that row's edge
    // and then clears the id.
    edgeEditId?.let{id->val selectedPanel=rows.firstOrNull{it.id==id};if(selectedPanel!=null)EdgeBandEditor(selectedPanel,{edgeEditId=null},{change(rows.map{row->if(row.id==id)row.copy(edge=it)else row});edgeEditId=null},rows)}
    // selectedId is remembered per opening panel, so opening the dialog for a different panel
    // resets the choice. If the chosen id no longer exists, the snapshot panel is used.
    editingPanel?.let{panel->var selectedId by remember(panel.id){mutableStateOf(panel.id)};val row=rows.firstOrNull{it.id==selectedId}?:panel
        AlertDialog(onDismissRequest={editingPanel=null},confirmButton={TextButton(onClick={endEditing();editingPanel=null}){Text(AppStrings.Close)}},title={Text("$title 行操作")},text={Column(Modifier.verticalScroll(rememberScrollState())){
            // An id that can't be found gives index -1, which is coerced to row 0. A blank label
            // is listed as "未命名". The material row opens MaterialLibrary on top of this dialog.
            // Delete removes the row by id and closes the dialog.
            ChoiceRow("选择行",rows.indexOfFirst{it.id==selectedId}.coerceAtLeast(0),rows.mapIndexed{i,p->"${i+1}. ${p.label.ifBlank{"未命名"}}"}){selectedId=rows[it].id};SettingRow("材料",row.material.takeUnless{it=="DEFAULT_MATERIAL"}?:"默认材料"){choosingMaterialId=row.id};ChoiceRow("纹理方向",row.orientation,listOf("不限制","沿宽度","沿长度")){o->change(rows.map{r->if(r.id==row.id)r.copy(orientation=o)else r})};ToggleRow("参与计算",row.enabled){on->change(rows.map{r->if(r.id==row.id)r.copy(enabled=on)else r})};TextButton(onClick={endEditing();change(rows.filter{it.id!=row.id});editingPanel=null}){Text(AppStrings.DeleteRow)}}})}
    // If the row has disappeared, the library opens on "DEFAULT_MATERIAL". Picking a material
    // replaces it only on the matching id.
    choosingMaterialId?.let{id->MaterialLibrary(rows.firstOrNull{it.id==id}?.material?:"DEFAULT_MATERIAL",{choosingMaterialId=null},{material->change(rows.map{p->if(p.id==id)p.copy(material=material)else p});choosingMaterialId=null})}
}

/**
 * Calls defaults() every time it runs and passes true only for "板材". Any exception reaches the
 * caller, and every caller in this file catches it and shows the failure dialog.
 */
internal fun blankPanel(defaults:()->ProjectDefaults,title:String)=defaults().blankPanel(title=="板材")
