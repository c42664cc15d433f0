package com.pelbera.inputview;

public final class R {
    public static final class attr {
        /** <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
"<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
"<code>#<i>aarrggbb</i></code>".
<p>This is a private symbol.
         */
        public static final int strokeColor=0x7f0100da;
        /** Dimension to apply to thickness of stroke.
<p>This may be a dimension value, in the form of <code><i>number</i><i>unit</i></code>,
where <code><i>number</i></code> is a floating point value and
<code><i>unit</i></code> is one of <code>px</code> (pixels),
<code>dp</code> (density-independent pixels),
<code>sp</code> (scaled pixels based on preferred font size),
<code>in</code> (inches), and
<code>mm</code> (millimeters).
         */
        public static final int strokeSize=0x7f0100db;
        /**
         <p>This must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<thead>
<tr>
<th>Constant</th>
<th>Value</th>
<th>Description</th>
</tr>
</thead>
<tbody>
<tr>
<td><code>fill</code></td>
<td>0</td>
<td></td>
</tr>
<tr>
<td><code>stroke</code></td>
<td>1</td>
<td></td>
</tr>
<tr>
<td><code>fill and stroke</code></td>
<td>2</td>
<td></td>
</tr>
</tbody>
</table>
         */
        public static final int strokeStyle=0x7f0100dc;
        /** <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
"<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
"<code>#<i>aarrggbb</i></code>".
<p>This is a private symbol.
         */
        public static final int viewBackgroundColor=0x7f0100d9;
    }
    public static final class id {
        public static final int FILL=0x7f0e0040;
        public static final int FILL_AND_STROKE=0x7f0e0041;
        public static final int STROKE=0x7f0e0042;
    }
    public static final class string {
        /** 
	<resources>
	<string name="app_name"><!-- 软键盘捕获测试 --></string>
	</resources>
	
	<br/>
	<p>This is a private symbol.
	<p>This value may be used somewhere. Make sure to search all references.
         */
        public static final int app_name=0x7f070065;
    }
    public static final class styleable {
        /** Attributes that can be used with a PieChart.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #PieChart_strokeColor com.pelbera.inputview:strokeColor}</code></td><td></td></tr>
           <tr><td><code>{@link #PieChart_strokeSize com.pelbera.inputview:strokeSize}</code></td><td></td></tr>
           <tr><td><code>{@link #PieChart_strokeStyle com.pelbera.inputview:strokeStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #PieChart_viewBackgroundColor com.pelbera.inputview:viewBackgroundColor}</code></td><td></td></tr>
           </table>
           @see #PieChart_strokeColor
           @see #PieChart_strokeSize
           @see #PieChart_strokeStyle
           @see #PieChart_viewBackgroundColor
         */
        public static final int[] PieChart = {
           0x7f0100d9, 0x7f0100da, 0x7f0100db, 0x7f0100dc
        };
        /**
           <p>This symbol is the offset where the {@link com.pelbera.inputview.R.attr#strokeColor}
           attribute's value can be found in the {@link #PieChart} array.
           <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
"<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
"<code>#<i>aarrggbb</i></code>".
<p>This is a private symbol.
           @attr name com.pelbera.inputview:strokeColor
         */
        public static final int PieChart_strokeColor = 1;
        /**
           <p>This symbol is the offset where the {@link com.pelbera.inputview.R.attr#strokeSize}
           attribute's value can be found in the {@link #PieChart} array.
           <p>Dimension to apply to thickness of stroke.
<p>This may be a dimension value, in the form of <code><i>number</i><i>unit</i></code>,
where <code><i>number</i></code> is a floating point value and
<code><i>unit</i></code> is one of <code>px</code> (pixels),
<code>dp</code> (density-independent pixels),
<code>sp</code> (scaled pixels based on preferred font size),
<code>in</code> (inches), and
<code>mm</code> (millimeters).
           @attr name com.pelbera.inputview:strokeSize
         */
        public static final int PieChart_strokeSize = 2;
        /**
           <p>This symbol is the offset where the {@link com.pelbera.inputview.R.attr#strokeStyle}
           attribute's value can be found in the {@link #PieChart} array.
           
           <p>This may be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<thead>
<tr>
<th>Constant</th>
<th>Value</th>
<th>Description</th>
</tr>
</thead>
<tbody>
<tr>
<td><code>fill</code></td>
<td>0</td>
<td></td>
</tr>
<tr>
<td><code>stroke</code></td>
<td>1</td>
<td></td>
</tr>
<tr>
<td><code>fill and stroke</code></td>
<td>2</td>
<td></td>
</tr>
</tbody>
</table>
           @attr name com.pelbera.inputview:strokeStyle
         */
        public static final int PieChart_strokeStyle = 3;
        /**
           <p>This symbol is the offset where the {@link com.pelbera.inputview.R.attr#viewBackgroundColor}
           attribute's value can be found in the {@link #PieChart} array.
           <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
"<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
"<code>#<i>aarrggbb</i></code>".
<p>This is a private symbol.
           @attr name com.pelbera.inputview:viewBackgroundColor
         */
        public static final int PieChart_viewBackgroundColor = 0;
    }
}
