/*
 * Renders a small subset of Markdown as Compose UI. blocks cuts the body into fenced code spans
 * and the text between them, and lines sorts that text into paragraphs, quotes, lists and
 * headings. MdText draws each block. Prose goes through formatted for inline styles and through
 * Marked for search marks and link taps. Code blocks get a header, a Copy action and token colours
 * from highlight. Nothing is remembered, so each composition of MdText parses the body again.
 */
package co.raldevio.workspace

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Group 1 captures the opening run of backticks, and \1 requires a closing run of the same length.
 * Group 2 is the language tag, and the spaces and one newline after it are skipped. For example,
 * "```kt\nval x=1\n```" gives tag "kt" and body "val x=1\n", which blocks trims to "val x=1". A
 * fence with no closing run does not match and is left as ordinary lines.
 */
private val CODE = Regex("(```+)([\\w+#.-]*)[ \\t]*\\n?([\\s\\S]*?)\\1")

private fun blocks(body:String):List<Block>{
    val out=ArrayList<Block>();var last=0
    // The text before each fence is parsed as lines, then the Code block is added, so the original
    // order is kept; last moves past the closing fence.
    for(m in CODE.findAll(body)){lines(body.substring(last,m.range.first),out);out+=Block.Code(m.groupValues[2],m.groupValues[3].trimEnd());last=m.range.last+1}
    lines(body.substring(last), out); return out
}

/**
 * HEAD needs one to three '#' at column 0 followed by whitespace, so "#### x" and "#tag" do not
 * match and fall through to paragraph text. NUM accepts "1." or "1)" and BULLET accepts '-', '*'
 * or '•', both after optional indentation.
 */
private val BULLET=Regex("^\\s*[-*•]\\s+(.*)"); private val NUM=Regex("^\\s*(\\d+)[.)]\\s+(.*)"); private val HEAD=Regex("^(#{1,3})\\s+(.*)")
private fun lines(text:String,out:MutableList<Block>){
    val para=StringBuilder();val quote=StringBuilder();var list:MutableList<Pair<String,String>>?=null;var ordered=false
    // Emits whichever buffers hold content and resets them. A paragraph of only blank lines is
    // dropped. Callers flush before switching kind, so usually only one buffer is filled.
    fun flush(){ if(para.isNotBlank())out+=Block.Para(para.toString().trim());para.clear(); if(quote.isNotEmpty())out+=Block.Quote(quote.toString().trimEnd());quote.clear(); val items=list; if(!items.isNullOrEmpty())out+=Block.Items(ordered,items);list=null }
    for(line in text.split('\n')){
        val b=BULLET.find(line); val n=NUM.find(line); val h=HEAD.find(line)
        // The quote test comes first, so "> - a" stays quote text rather than a bullet. One '>'
        // and one following space are stripped, and consecutive quote lines join with newlines.
        if(line.trimStart().startsWith(">")){ if(para.isNotEmpty()||list!=null)flush(); quote.append(line.trimStart().removePrefix(">").removePrefix(" ")).append('\n'); continue }
        // A bullet after a numbered list starts a new unordered list. Its marker is empty and is
        // later drawn as "•".
        if(b!=null){ if(list==null||ordered){flush();list=ArrayList();ordered=false }; list!!+=("" to b.groupValues[1]); continue }
        // The source number is kept as the marker, so "3) x" shows as "3." and lists are not
        // renumbered.
        if(n!=null){ if(list==null||!ordered){flush();list=ArrayList();ordered=true }; list!!+=("${n.groupValues[1]}." to n.groupValues[2]); continue }
        if(h!=null){ flush(); out+=Block.Head(h.groupValues[1].length,h.groupValues[2]); continue }
        // Blank lines also land here, so they stay inside one Para rather than splitting it. Any
        // plain line ends a pending quote or list.
        if(quote.isNotEmpty()||list!=null)flush(); para.append(line).append('\n')
    }
    flush()
}

@Composable fun MdText(body:String,color:Color,size:Int=14,onClick:()->Unit={},query:String=""){
    // Line height is font size plus 5, e.g. 14sp text gets 19sp lines.
    val look=LocalLook.current; val uri=LocalUriHandler.current;val ctx=LocalContext.current; val linkColor=Color(0xFF3B82F6); val style=TextStyle(color=color,fontSize=size.sp,lineHeight=(size+5).sp)
    Column(Modifier.padding(top=4.dp),verticalArrangement=Arrangement.spacedBy(6.dp)){
        // Headings grow with lower level: at size 14, level 1 is 20sp and level 3 is 16sp. Quote
        // text uses look.text, and ordered markers get 28dp against 18dp so numbers like "10."
        // fit.
        for(b in blocks(body))when(b){
            is Block.Para->Marked(formatted(b.text,linkColor,look.ink),style,query,uri,onClick)
            is Block.Head->Marked(formatted(b.text,linkColor,look.ink),style.copy(fontSize=(size+(4-b.level)*2).sp,fontWeight=FontWeight.Bold),query,uri,onClick)
            is Block.Quote->Row(Modifier.height(IntrinsicSize.Min)){ Box(Modifier.width(3.dp).fillMaxHeight().background(orange,RoundedCornerShape(2.dp))); Box(Modifier.padding(start=10.dp)){Marked(formatted(b.text,linkColor,look.ink),style.copy(color=look.text),query,uri,onClick)} }
            is Block.Items->Column(verticalArrangement=Arrangement.spacedBy(2.dp)){ for((marker,text) in b.items)Row{ Text(if(marker.isNullOrEmpty())"•" else marker,Modifier.width(if(b.ordered)28.dp else 18.dp),style=style); Marked(formatted(text,linkColor,look.ink),style,query,uri,onClick) } }
            is Block.Code->Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFF1E2430))){
                // The label is the LANGS name for the lowercased tag, else the raw tag, or "Code"
                // when the tag is blank. Copy puts the plain code, without colours, on the
                // clipboard.
                Row(Modifier.fillMaxWidth().background(Color(0xFF161B24)).padding(horizontal=10.dp,vertical=5.dp),verticalAlignment=Alignment.CenterVertically){ Text(LANGS[b.lang.lowercase()] ?: b.lang.ifBlank{"Code"},Modifier.weight(1f),color=Color(0xFF9AA4B2),fontSize=12.sp); Text("Copy",Modifier.clickable{ val cb=ctx.getSystemService(Context.CLIPBOARD_SERVICE)as ClipboardManager; cb.setPrimaryClip(ClipData.newPlainText("code",b.text)); toast(ctx,"Copied") },color=orange,fontSize=13.sp,fontWeight=FontWeight.SemiBold) }
                // Inside horizontalScroll the text gets unbounded width, so long code lines scroll
                // instead of wrapping.
                Text(highlight(b.text,b.lang),Modifier.horizontalScroll(rememberScrollState()).padding(10.dp),color=Color(0xFFE6EDF3),fontSize=12.sp,fontFamily=FontFamily.Monospace,lineHeight=17.sp)
            }
        }
    }
}

// Inline marks: `code`, **bold**, *italic* / _italic_, ~~strike~~, [text](url), bare links ("url" annotations) and @mentions.
private val INLINE=Regex("`([^`\\n]+)`|\\*\\*(.+?)\\*\\*|~~(.+?)~~|(?<![\\w*])[*_]([^*_\\n]+)[*_](?![\\w*])|\\[([^\\]\\n]+)]\\((https?://[^)\\s]+)\\)|(https?://[^\\s<>()]+[^\\s<>().,;:!?'\"])|(@\\w+)")
fun formatted(text:String,link:Color,strong:Color):AnnotatedString=buildAnnotatedString{
    var last=0
    for(m in INLINE.findAll(text)){
        // Unmatched text between marks is copied as is, before the match is styled.
        append(text.substring(last,m.range.first)); val g=m.groupValues; last=m.range.last+1
        when{
            g[1].isNotEmpty()->withStyle(SpanStyle(fontFamily=FontFamily.Monospace,background=Color(0x22888888))){append(g[1])}
            g[2].isNotEmpty()->withStyle(SpanStyle(fontWeight=FontWeight.Bold)){append(formatted(g[2],link,strong))}
            g[3].isNotEmpty()->withStyle(SpanStyle(textDecoration=androidx.compose.ui.text.style.TextDecoration.LineThrough)){append(formatted(g[3],link,strong))}
            g[4].isNotEmpty()->withStyle(SpanStyle(fontStyle=FontStyle.Italic)){append(formatted(g[4],link,strong))}
            g[5].isNotEmpty()->{ pushStringAnnotation("url",g[6]); withStyle(SpanStyle(color=link)){append(g[5])}; pop() }
            g[7].isNotEmpty()->{ pushStringAnnotation("url",g[7]); withStyle(SpanStyle(color=link)){append(g[7])}; pop() }
            else->withStyle(SpanStyle(color=strong,fontWeight=FontWeight.SemiBold)){append(g[8])}
        }
    }
    append(text.substring(last))
}

// Marks every case-insensitive match of the search query and opens "url" annotations on tap.
@Composable private fun Marked(text:AnnotatedString,style:TextStyle,query:String,uri:UriHandler,onClick:()->Unit){
    // Marking starts at a query of two characters. Each search resumes after the previous match,
    // so matches never overlap: "aa" in "aaa" marks only offsets 0 to 2. append(text) keeps the
    // existing spans and url annotations under the new background.
    val rendered=if(query.length>=2){ val out=buildAnnotatedString{append(text);var i=text.text.indexOf(query,ignoreCase=true);while(i>=0){addStyle(SpanStyle(background=Color(0x66E8850C)),i,i+query.length);i=text.text.indexOf(query,i+query.length,ignoreCase=true)} };out}else text
    ClickableText(rendered,style=style){
        // The tap offset is checked against "url" annotations, and only the first one covering it
        // is used. A failed openUri is swallowed, and in that case onClick is not called either.
        val url=rendered.getStringAnnotations("url",it,it).firstOrNull()
        if(url!=null)try{uri.openUri(url.item)}catch(e:Exception){} else onClick()
    }
}

/**
 * Keys are lowercase because MdText lowercases the tag before lookup.
 */
private val LANGS = mapOf("js" to "JavaScript","javascript" to "JavaScript","ts" to "TypeScript","typescript" to "TypeScript","py" to "Python","python" to "Python","html" to "HTML","xml" to "XML","css" to "CSS","json" to "JSON","sql" to "SQL","bash" to "Bash","sh" to "Shell","shell" to "Shell","java" to "Java","kotlin" to "Kotlin","kt" to "Kotlin","go" to "Go","rust" to "Rust","rs" to "Rust","ruby" to "Ruby","rb" to "Ruby","php" to "PHP","c" to "C","cpp" to "C++","cs" to "C#","csharp" to "C#","swift" to "Swift","yaml" to "YAML","yml" to "YAML","md" to "Markdown","markdown" to "Markdown","dart" to "Dart","diff" to "Diff")

/**
 * Lookup is case-sensitive, so SQL words appear in both cases, while a mixed-case form like
 * "Select" is not coloured.
 */
private val KEYWORDS = "abstract and as async await break case catch class const continue def default del do elif else enum export extends false final finally fn for from func function fun go if impl import in instanceof interface is lambda let match mod module new nil none not null object or override package pass private protected pub public raise return select self static struct super switch this throw throws true try type typeof val var void when where while with yield SELECT FROM WHERE INSERT INTO UPDATE DELETE JOIN ON AND OR NOT NULL CREATE TABLE ORDER BY GROUP LIMIT VALUES SET AS LEFT RIGHT INNER echo local then fi done esac".split(" ").toSet()
/**
 * Groups are strings, comments, numbers and identifiers, in that order. Because strings come
 * first, "//" inside quotes stays part of the string. Backtick strings may span lines.
 */
private val TOKENS = Regex("(\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*'|`[^`]*`)|(//[^\\n]*|/\\*[\\s\\S]*?\\*/|#[^\\n]*)|(\\b\\d+(?:\\.\\d+)?\\b)|([A-Za-z_][A-Za-z0-9_]*)")
fun highlight(code:String,lang:String=""):AnnotatedString=buildAnnotatedString{
    // Only these languages colour '#' comments. Elsewhere a '#' match such as "#include <x>" in C
    // is still consumed as one token but drawn plain, so the rest of that line gets no colours.
    val hash=lang.lowercase() in setOf("py","python","sh","bash","zsh","shell","yaml","yml","ruby","rb","r","toml","ini","makefile"); var last=0
    for(m in TOKENS.findAll(code)){
        append(code.substring(last,m.range.first)); val text=m.groupValues
        // Keywords are checked before calls, so "if(" takes the keyword colour. The length check
        // guards the look-ahead at the end of the code.
        val style=when{ text[1].isNotEmpty()->SpanStyle(Color(0xFFA5D6A7)); text[2].isNotEmpty()&&(hash||!text[2].startsWith("#"))->SpanStyle(Color(0xFF8B949E),fontStyle=FontStyle.Italic); text[3].isNotEmpty()->SpanStyle(Color(0xFFF2CC8F)); text[4].isNotEmpty()&&text[4] in KEYWORDS->SpanStyle(Color(0xFFFF9E64),fontWeight=FontWeight.SemiBold); text[4].isNotEmpty()&&m.range.last+1<code.length&&code[m.range.last+1]=='('->SpanStyle(Color(0xFF82AAFF)); else->null }
        if(style!=null)withStyle(style){append(m.value)}else append(m.value); last=m.range.last+1
    }
    // Appends any text after the last token.
    append(code.substring(last))
}
