/*
 * Splits a PDF into rearranged two-up PDFs for bookbinding. It does this with Python-level classes
 * whose method bodies are static Java methods run by the Jython runtime. The module body
 * (mainModule) imports os, string, re, sys, javax.swing and several iText classes, then builds
 * four classes: book, which holds settings and does the reading and writing, and perfectbound,
 * booklet and signatures, which reorder a list of page numbers. A caller makes a book, calls
 * openpdf, calls setters, then calls reformat, which builds the page list, computes scale and
 * placement, picks an arrangement by format and writes files through generatedocument, pageloops
 * and laydownpages. Each body reads its arguments and locals from a PyFrame by slot, where slot n
 * is the nth name in the list given to Py.newCode for that body.
 */
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyFrame;
import org.python.core.PyFunction;
import org.python.core.PyFunctionTable;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyRunnable;
import org.python.core.PyString;
import org.python.core.PyTuple;
import org.python.core.ThreadState;
import org.python.core.imp;

/**
 * Outer holder for static tables, the module entry points (moduleDictInit and main) and a
 * class-loading helper; all Python-level behaviour lives in the nested _PyInner.
 */
public class book {
   /**
    * Property names and values kept flat, with even slots holding keys and odd slots holding
    * values; here there is a single pair.
    */
   static String [] mainProperties = new String [] {"python.modules.builtin","exceptions:org.python.core.exceptions"};
   /**
    * Same flat key and value layout as mainProperties, with a second pair that sets
    * python.options.showJavaExceptions to true.
    */
   static String [] proxyProperties = new String [] {"python.modules.builtin","exceptions:org.python.core.exceptions","python.options.showJavaExceptions","true"};
   /**
    * Flat pairs: a Java package name, then either null or a comma-separated list of class names
    * from that package.
    */
   static String [] packages = new String [] {"javax.swing.tree",null,"java.awt.color",null,"javax.swing.filechooser",null,"javax.swing.undo",null,"java.io",null,"java.awt.peer",null,"com.lowagie.text.pdf",null,"java.awt.dnd",null,"javax.swing.text",null,"java.awt.geom",null,"javax.swing.table",null,"java.awt.print",null,"javax.swing.plaf",null,"javax.swing.colorchooser",null,"javax.swing.border",null,"java.awt.datatransfer",null,"java.awt.event","ComponentAdapter,PaintEvent,ComponentListener,TextListener,InvocationEvent,HierarchyEvent,ComponentEvent,AdjustmentListener,MouseMotionAdapter,WindowStateListener,ItemListener,HierarchyBoundsAdapter,InputEvent,MouseEvent,ItemEvent,WindowListener,WindowAdapter,MouseAdapter,WindowFocusListener,HierarchyListener,FocusEvent,MouseMotionListener,MouseWheelListener,FocusListener,ContainerListener,ContainerEvent,AWTEventListenerProxy,MouseWheelEvent,ContainerAdapter,AdjustmentEvent,KeyListener,AWTEventListener,FocusAdapter,InputMethodListener,KeyEvent,ActionEvent,WindowEvent,InputMethodEvent,TextEvent,HierarchyBoundsListener,ActionListener,MouseListener,KeyAdapter","java.awt","GraphicsConfiguration,FontFormatException,PrintJob,MenuComponent,SystemColor,Graphics,AWTEventMulticaster,Insets,Toolkit,Image,MenuContainer,ImageCapabilities,ScrollPane,LayoutManager,BufferCapabilities,CardLayout,GridLayout,CheckboxMenuItem,PrintGraphics,PageAttributes,GraphicsDevice,GraphicsEnvironment,GridBagLayout,GradientPaint,Polygon,Choice,AlphaComposite,DefaultKeyboardFocusManager,FontMetrics,Adjustable,EventQueue,Container,Transparency,JobAttributes,AWTEvent,TextField,IllegalComponentStateException,TexturePaint,KeyEventPostProcessor,PointerInfo,Cursor,AWTError,Button,FileDialog,AWTException,LayoutManager2,Composite,ContainerOrderFocusTraversalPolicy,ItemSelectable,ComponentOrientation,Robot,CompositeContext,Frame,MultipleGradientPaint,AWTPermission,KeyEventDispatcher,GridBagLayoutInfo,PopupMenu,FlowLayout,BorderLayout,Stroke,GraphicsConfigTemplate,RadialGradientPaint,Dialog,MenuItem,KeyboardFocusManager,Window,Desktop,Dimension,MediaTracker,BasicStroke,PaintContext,Checkbox,TextComponent,Shape,TextArea,ScrollPaneAdjustable,SplashScreen,Panel,Label,HeadlessException,SystemTray,RenderingHints,Menu,DisplayMode,MenuBar,Rectangle,Paint,DefaultFocusTraversalPolicy,FocusTraversalPolicy,Color,Scrollbar,ActiveEvent,MenuShortcut,Point,List,Canvas,Graphics2D,Event,Component,Font,TrayIcon,GridBagConstraints,CheckboxGroup,MouseInfo,AWTKeyStroke,LinearGradientPaint","java.awt.image",null,"javax.swing","PopupFactory,SpinnerDateModel,JComponent,ToolTipManager,SwingWorker,JPanel,DebugGraphics,RowFilter,ScrollPaneLayout,JCheckBox,DefaultBoundedRangeModel,AbstractSpinnerModel,DefaultSingleSelectionModel,JInternalFrame,Box,DefaultFocusManager,JProgressBar,DesktopManager,DefaultListModel,SortingFocusTraversalPolicy,SwingUtilities,SizeSequence,JTabbedPane,InputVerifier,JMenuBar,JTextField,GrayFilter,JTable,DefaultComboBoxModel,AbstractListModel,JTree,JOptionPane,DefaultListSelectionModel,JPasswordField,JMenu,LayoutFocusTraversalPolicy,SpinnerModel,RootPaneContainer,KeyStroke,InternalFrameFocusTraversalPolicy,JSplitPane,Popup,InputMap,OverlayLayout,JPopupMenu,JEditorPane,MutableComboBoxModel,JScrollBar,JCheckBoxMenuItem,JButton,DefaultCellEditor,JTextPane,Spring,JMenuItem,JSpinner,AbstractButton,ComboBoxModel,JLayeredPane,JList,AbstractCellEditor,JToolTip,JLabel,BoundedRangeModel,SingleSelectionModel,SwingConstants,Renderer,GroupLayout,ViewportLayout,DropMode,JComboBox,ComboBoxEditor,CellRendererPane,ImageIcon,UIDefaults,DefaultButtonModel,DefaultListCellRenderer,JDialog,RepaintManager,Action,ListCellRenderer,CellEditor,LookAndFeel,JViewport,DefaultRowSorter,LayoutStyle,BoxLayout,JRadioButtonMenuItem,SortOrder,JDesktopPane,DefaultDesktopManager,ComponentInputMap,ScrollPaneConstants,AbstractAction,WindowConstants,JToolBar,JRadioButton,JFormattedTextField,SpinnerNumberModel,BorderFactory,ProgressMonitorInputStream,JTextArea,RowSorter,JApplet,JSlider,ListModel,ActionMap,SpringLayout,JFileChooser,JRootPane,Timer,Scrollable,ProgressMonitor,MenuElement,FocusManager,ButtonModel,JFrame,SpinnerListModel,UnsupportedLookAndFeelException,JColorChooser,JToggleButton,JSeparator,SizeRequirements,ListSelectionModel,UIManager,JScrollPane,Icon,JWindow,TransferHandler,ButtonGroup,MenuSelectionManager","org.python.core",null,"java.lang",null,"java.nio.channels",null,"java.awt.im",null,"java.net",null,"javax.swing.event",null,"java.awt.font",null,"org.jpedal",null};

   /**
    * Holds every Python-level function of the module as a static method and dispatches to them by
    * number. PyFunctionTable supplies the call_function hook and PyRunnable supplies getMain. One
    * shared instance, functionTable, is handed to every PyCode built in initConstants.
    */
   public static class _PyInner extends PyFunctionTable implements PyRunnable {
      /**
       * Stored as the filename of every code object and, through SOURCE_FILE, as the module's
       * __file__.
       */
      private static final String SOURCE_PATH = "C:\\Documents and Settings\\user\\jython-2.1\\book.py";
      /**
       * Python constants and code objects stay null until initConstants runs, which getMain
       * triggers, so no body here may run before getMain has been called once.
       */
      private static PyObject DOC_BOOK;
      /**
       * Paper names and their dimensions, in PDF points, which bookInit pairs up in the papersizes
       * table as [width, height].
       */
      private static PyObject PAPER_A0;
      private static PyObject DIM_2384;
      private static PyObject DIM_3370;
      private static PyObject PAPER_A1;
      private static PyObject DIM_1684;
      private static PyObject PAPER_A2;
      private static PyObject DIM_1191;
      private static PyObject PAPER_A3;
      private static PyObject DIM_842;
      private static PyObject PAPER_A4;
      private static PyObject DIM_595;
      private static PyObject PAPER_A5;
      private static PyObject DIM_420;
      private static PyObject PAPER_A6;
      private static PyObject DIM_297;
      private static PyObject PAPER_A7;
      private static PyObject DIM_210;
      private static PyObject PAPER_A8;
      private static PyObject DIM_148;
      private static PyObject PAPER_A9;
      private static PyObject DIM_105;
      private static PyObject PAPER_A10;
      private static PyObject DIM_73;
      private static PyObject PAPER_11X17;
      private static PyObject DIM_792;
      private static PyObject DIM_1224;
      private static PyObject PAPER_LEDGER;
      private static PyObject PAPER_LEGAL;
      private static PyObject DIM_612;
      private static PyObject DIM_1008;
      private static PyObject PAPER_LETTER;
      /**
       * Named target book sizes; bookInit maps each to a [width, height] pair that settargetsize
       * can copy into booksize.
       */
      private static PyObject BOOK_120X180;
      private static PyObject DIM_314_5;
      private static PyObject DIM_502;
      private static PyObject BOOK_150X205;
      private static PyObject DIM_368_5;
      private static PyObject DIM_558_5;
      /**
       * Key whose targetbooksize entry is [None, None]; settargetsize treats this name specially
       * and derives the book size from the paper instead.
       */
      private static PyObject FULL_PAPER;
      /**
       * Small shared Python ints used as indexes, slice bounds, steps and counts throughout.
       */
      private static PyObject ZERO;
      /**
       * Default for book.format and one of the three format names that reformat and
       * generatedocument compare against.
       */
      private static PyObject FORMAT_SIGNATURES;
      private static PyObject ONE;
      private static PyObject FOUR;
      /**
       * Appended to the file name minus its last four characters to name the output directory, so
       * 'doc.pdf' gives 'doc-files'.
       */
      private static PyObject DIRECTORY_SUFFIX;
      private static PyObject MODE_READ;
      private static PyObject MSG_LOADED;
      /**
       * Returned by openpdf for any failure that is not an IOError.
       */
      private static PyObject ERR_UNDEFINED;
      private static PyObject TWO;
      /**
       * Box name passed to the reader's getBoxSize in openpdf.
       */
      private static PyObject BOX_MEDIA;
      private static PyObject THREE;
      private static PyObject LABEL_CROPBOX;
      private static PyObject COMMA;
      /**
       * Used to halve the paper's long side for a full-paper book width and to find the centre
       * line of a sheet.
       */
      private static PyObject HALF;
      private static PyObject DOC_REMOVESPACES;
      private static PyObject EMPTY;
      private static PyObject SPACE;
      private static PyObject DOC_PAGESIZE;
      private static PyObject ELEVEN;
      private static PyObject LETTER_X;
      /**
       * Matches runs of digits only, so pagesizeextract keeps just the integer part of each
       * dimension.
       */
      private static PyObject NUMBER_PATTERN;
      /**
       * Placeholder entry in page lists; laydownpages keeps its slot in the layout but draws
       * nothing there.
       */
      private static PyObject BLANK_PAGE;
      private static PyObject DOC_CALCULATESIZE;
      /**
       * Float divisor that keeps the centring pad in calculatesize in floating point.
       */
      private static PyObject TWO_FLOAT;
      private static PyObject FORMAT_BOOKLET;
      private static PyObject FORMAT_PERFECT;
      private static PyObject MSG_FINISHED;
      private static PyObject MSG_OPENING;
      /**
       * File name prefix for each signature's output, followed by the signature index.
       */
      private static PyObject PREFIX_SIGNATURE;
      /**
       * Joins directoryname and the file name in pageloops.
       */
      private static PyObject SEPARATOR;
      private static PyObject PDF_EXT;
      /**
       * Suffixes for the two files pageloops writes when duplex is off, one per page list.
       */
      private static PyObject SIDE1_NAME;
      private static PyObject SIDE2_NAME;
      /**
       * Mode used when opening each output file for PdfWriter.
       */
      private static PyObject MODE_WRITE;
      private static PyObject DOC_PERFECTBOUND;
      /**
       * Label printed ahead of the arrangement at the end of perfectboundInit.
       */
      private static PyObject MSG_PERFECTBOUND_PAGELIST;
      private static PyObject DOC_BOOKLET;
      private static PyObject DOC_SIGNATURES;
      /**
       * Sheet counts that make up the signature configuration table in signaturesInit.
       */
      private static PyObject FIVE;
      private static PyObject SIX;
      private static PyObject SEVEN;
      private static PyObject EIGHT;
      private static PyObject NINE;
      private static PyObject TEN;
      private static PyObject TWELVE;
      private static PyObject THIRTEEN;
      private static PyObject FOURTEEN;
      private static PyObject FIFTEEN;
      private static PyObject SIXTEEN;
      private static PyObject DOC_SPLITINFO;
      /**
       * Highest sheet count covered by signatureconfigurations; splitinfo computes the split with
       * generatesignatureindex above it.
       */
      private static PyObject FORTY_EIGHT;
      private static PyObject DOC_SIGNATUREINDEX;
      private static PyObject SOURCE_FILE;
      /**
       * The single _PyInner whose call_function runs every code object below; created inside
       * initConstants before any code object.
       */
      private static PyFunctionTable functionTable;
      /**
       * Code objects, one per Python-level function or class body. The index given to Py.newCode
       * is the call_function case that runs it, and the name array fixes which frame slot holds
       * each argument and local.
       */
      private static PyCode bookInitCode;
      private static PyCode openpdfCode;
      private static PyCode closepdfCode;
      private static PyCode getcropCode;
      private static PyCode getnumberpagesCode;
      private static PyCode setformatCode;
      private static PyCode setpasswordCode;
      private static PyCode setflyleafCode;
      private static PyCode setduplexCode;
      private static PyCode setlockratioCode;
      private static PyCode setpapersizeCode;
      private static PyCode settargetsizeCode;
      private static PyCode removespacesCode;
      private static PyCode pagesizeextractCode;
      private static PyCode createpagelistCode;
      private static PyCode calculatesizeCode;
      private static PyCode reformatCode;
      private static PyCode generatedocumentCode;
      private static PyCode pageloopsCode;
      private static PyCode laydownpagesCode;
      /**
       * Class body codes take no arguments and run once in mainModule, through Py.makeClass, to
       * fill a class dictionary.
       */
      private static PyCode bookClassCode;
      private static PyCode perfectboundInitCode;
      private static PyCode perfectboundClassCode;
      private static PyCode bookletInitCode;
      private static PyCode bookletClassCode;
      private static PyCode signaturesInitCode;
      private static PyCode splitinfoCode;
      private static PyCode generatesignatureindexCode;
      private static PyCode signaturesClassCode;
      /**
       * Module body; getMain's null test on this field decides whether initConstants has already
       * run.
       */
      private static PyCode mainCode;

      /**
       * Builds every constant and code object in one pass. In each Py.newCode call the first
       * integer is the argument count, so openpdf takes self and inputpdf and its other names are
       * plain locals. The integer after functionTable selects the call_function case.
       */
      private static void initConstants() {
         DOC_BOOK = Py.newString("\tA class to convert a PDF document into signatures for traditional bookbinding.\n\t\t\n\t");
         PAPER_A0 = Py.newString("A0");
         DIM_2384 = Py.newFloat(2384.0);
         DIM_3370 = Py.newFloat(3370.0);
         PAPER_A1 = Py.newString("A1");
         DIM_1684 = Py.newFloat(1684.0);
         PAPER_A2 = Py.newString("A2");
         DIM_1191 = Py.newFloat(1191.0);
         PAPER_A3 = Py.newString("A3");
         DIM_842 = Py.newFloat(842.0);
         PAPER_A4 = Py.newString("A4");
         DIM_595 = Py.newFloat(595.0);
         PAPER_A5 = Py.newString("A5");
         DIM_420 = Py.newFloat(420.0);
         PAPER_A6 = Py.newString("A6");
         DIM_297 = Py.newFloat(297.0);
         PAPER_A7 = Py.newString("A7");
         DIM_210 = Py.newFloat(210.0);
         PAPER_A8 = Py.newString("A8");
         DIM_148 = Py.newFloat(148.0);
         PAPER_A9 = Py.newString("A9");
         DIM_105 = Py.newFloat(105.0);
         PAPER_A10 = Py.newString("A10");
         DIM_73 = Py.newFloat(73.0);
         PAPER_11X17 = Py.newString("11x17");
         DIM_792 = Py.newFloat(792.0);
         DIM_1224 = Py.newFloat(1224.0);
         PAPER_LEDGER = Py.newString("ledger");
         PAPER_LEGAL = Py.newString("legal");
         DIM_612 = Py.newFloat(612.0);
         DIM_1008 = Py.newFloat(1008.0);
         PAPER_LETTER = Py.newString("letter");
         BOOK_120X180 = Py.newString("120mmx180mm");
         DIM_314_5 = Py.newFloat(314.5);
         DIM_502 = Py.newFloat(502.0);
         BOOK_150X205 = Py.newString("150mmx205mm");
         DIM_368_5 = Py.newFloat(368.5);
         DIM_558_5 = Py.newFloat(558.5);
         FULL_PAPER = Py.newString("Full paper size");
         ZERO = Py.newInteger(0);
         FORMAT_SIGNATURES = Py.newString("signatures");
         ONE = Py.newInteger(1);
         FOUR = Py.newInteger(4);
         DIRECTORY_SUFFIX = Py.newString("-files");
         MODE_READ = Py.newString("rb");
         MSG_LOADED = Py.newString("loaded PDF");
         ERR_UNDEFINED = Py.newString("error:undefined error");
         TWO = Py.newInteger(2);
         BOX_MEDIA = Py.newString("media");
         THREE = Py.newInteger(3);
         LABEL_CROPBOX = Py.newString("Cropbox");
         COMMA = Py.newString(",");
         HALF = Py.newFloat(0.5);
         DOC_REMOVESPACES = Py.newString("\tremoves spaces from filename for cross platform chaos reduction\t\t");
         EMPTY = Py.newString("");
         SPACE = Py.newString(" ");
         DOC_PAGESIZE = Py.newString("\textract the page size from the string input, convert to integers\t");
         ELEVEN = Py.newInteger(11);
         LETTER_X = Py.newString("x");
         NUMBER_PATTERN = Py.newString("[0-9]+");
         BLANK_PAGE = Py.newString("b");
         DOC_CALCULATESIZE = Py.newString("\tcalculate scaling, and the x and y translation values for the 2up output\t");
         TWO_FLOAT = Py.newFloat(2.0);
         FORMAT_BOOKLET = Py.newString("booklet");
         FORMAT_PERFECT = Py.newString("perfect bound");
         MSG_FINISHED = Py.newString("Finished ");
         MSG_OPENING = Py.newString("opening pdf and making directory");
         PREFIX_SIGNATURE = Py.newString("signature");
         SEPARATOR = Py.newString("/");
         PDF_EXT = Py.newString(".pdf");
         SIDE1_NAME = Py.newString("side1.pdf");
         SIDE2_NAME = Py.newString("side2.pdf");
         MODE_WRITE = Py.newString("w");
         DOC_PERFECTBOUND = Py.newString("\tDuplex printer pages are arranged in a 4-1-2-3 pattern.\n\t\tSingle-sided pages are arranged in two sets, 4-1 and 2-3.\n\t\tAfter printing two to a page, each sheet is folded in half\n\t\tand all the sheets collated into a block for gluing. \n\t\tself.pagelist holds the rearranged index numbers that the \n\t\tbook class uses to create a finished document\n\t");
         MSG_PERFECTBOUND_PAGELIST = Py.newString("perfectboubd   ");
         DOC_BOOKLET = Py.newString("\tThe basic rearrangement of pages, such that printing out and folding\n\t\tthe sheets in half creates a correctly ordered booklet. \n\t\n\t");
         DOC_SIGNATURES = Py.newString("\tTakes a list of pagenumbers, splits them evenly, then rearranges the pages in each chunk.\n\t\t\n\t");
         FIVE = Py.newInteger(5);
         SIX = Py.newInteger(6);
         SEVEN = Py.newInteger(7);
         EIGHT = Py.newInteger(8);
         NINE = Py.newInteger(9);
         TEN = Py.newInteger(10);
         TWELVE = Py.newInteger(12);
         THIRTEEN = Py.newInteger(13);
         FOURTEEN = Py.newInteger(14);
         FIFTEEN = Py.newInteger(15);
         SIXTEEN = Py.newInteger(16);
         DOC_SPLITINFO = Py.newString("\tCalculate signatures and points to split text into chunks");
         FORTY_EIGHT = Py.newInteger(48);
         DOC_SIGNATUREINDEX = Py.newString("\tCalculate the number and length of the signatures required. \n\t\t\tCalled if text is longer than 192 pages\t.\n\t\t");
         SOURCE_FILE = Py.newString(SOURCE_PATH);
         // Must exist before the Py.newCode calls below, since each one receives it.
         functionTable = new _PyInner();
         // Argument count 1: only self, in slot 0.
         bookInitCode = Py.newCode(1, new String[]{"self"}, SOURCE_PATH, "__init__", false, false, functionTable, 0, null, null, 0, 1);
         openpdfCode = Py.newCode(2, new String[]{"self", "inputpdf", "filestuff", "pagesize", "stringer", "test", "errorout"}, SOURCE_PATH, "openpdf", false, false, functionTable, 1, null, null, 0, 1);
         closepdfCode = Py.newCode(1, new String[]{"self"}, SOURCE_PATH, "closepdf", false, false, functionTable, 2, null, null, 0, 1);
         getcropCode = Py.newCode(2, new String[]{"self", "index", "cb4", "val", "colist", "diclist", "string", "splitstr", "page"}, SOURCE_PATH, "getcrop", false, false, functionTable, 3, null, null, 0, 1);
         getnumberpagesCode = Py.newCode(1, new String[]{"self"}, SOURCE_PATH, "getnumberpages", false, false, functionTable, 4, null, null, 0, 1);
         setformatCode = Py.newCode(2, new String[]{"self", "format"}, SOURCE_PATH, "setformat", false, false, functionTable, 5, null, null, 0, 1);
         setpasswordCode = Py.newCode(2, new String[]{"self", "password"}, SOURCE_PATH, "setpassword", false, false, functionTable, 6, null, null, 0, 1);
         setflyleafCode = Py.newCode(2, new String[]{"self", "fly"}, SOURCE_PATH, "setflyleaf", false, false, functionTable, 7, null, null, 0, 1);
         setduplexCode = Py.newCode(2, new String[]{"self", "dup"}, SOURCE_PATH, "setduplex", false, false, functionTable, 8, null, null, 0, 1);
         setlockratioCode = Py.newCode(2, new String[]{"self", "ratio"}, SOURCE_PATH, "setlockratio", false, false, functionTable, 9, null, null, 0, 1);
         setpapersizeCode = Py.newCode(2, new String[]{"self", "papersize"}, SOURCE_PATH, "setpapersize", false, false, functionTable, 10, null, null, 0, 1);
         settargetsizeCode = Py.newCode(2, new String[]{"self", "targetsize"}, SOURCE_PATH, "settargetsize", false, false, functionTable, 11, null, null, 0, 1);
         removespacesCode = Py.newCode(2, new String[]{"self", "filename", "newname", "letter"}, SOURCE_PATH, "removespaces", false, false, functionTable, 12, null, null, 0, 1);
         pagesizeextractCode = Py.newCode(2, new String[]{"self", "pagestring", "hit", "number", "pagesize", "pattern", "sizes"}, SOURCE_PATH, "pagesizeextract", false, false, functionTable, 13, null, null, 0, 1);
         // One argument, self; slot 1, 'i', is the loop variable over page numbers.
         createpagelistCode = Py.newCode(1, new String[]{"self", "i"}, SOURCE_PATH, "createpagelist", false, false, functionTable, 14, null, null, 0, 1);
         // calculatesize takes only self; the other twelve names are locals, for example slot 10
         // sheetwidth and slot 12 sheetheight.
         calculatesizeCode = Py.newCode(1, new String[]{"self", "yoffset", "pagewidth", "pageheight", "scale", "inputratio", "targetratio", "xoffset", "ypad", "centreline", "sheetwidth", "xpad", "sheetheight"}, SOURCE_PATH, "calculatesize", false, false, functionTable, 15, null, null, 0, 1);
         reformatCode = Py.newCode(1, new String[]{"self", "book"}, SOURCE_PATH, "reformat", false, false, functionTable, 16, null, null, 0, 1);
         generatedocumentCode = Py.newCode(1, new String[]{"self", "i"}, SOURCE_PATH, "generatedocument", false, false, functionTable, 17, null, null, 0, 1);
         // pageloops takes self, pages, id and idnumber; outduplex, outname2 and outname1 are
         // locals in slots 4, 5 and 6.
         pageloopsCode = Py.newCode(4, new String[]{"self", "pages", "id", "idnumber", "outduplex", "outname2", "outname1"}, SOURCE_PATH, "pageloops", false, false, functionTable, 18, null, null, 0, 1);
         // Slots in laydownpages: 1 outname, 2 pagelist, 3 dupflag, 4 direct content, 5 imported
         // page, 6 and 7 left and right offsets, 8 writer, 9 baseline, 10 and 11 matrix terms, 12
         // index, 13 page entry, 14 document.
         laydownpagesCode = Py.newCode(4, new String[]{"self", "outname", "pagelist", "dupflag", "pagedata", "page", "leftstart", "rightstart", "output", "baseline", "scale2", "scale1", "i", "pagenumber", "outPDF"}, SOURCE_PATH, "laydownpages", false, false, functionTable, 19, null, null, 0, 1);
         bookClassCode = Py.newCode(0, new String[]{}, SOURCE_PATH, "book", false, false, functionTable, 20, null, null, 0, 0);
         perfectboundInitCode = Py.newCode(3, new String[]{"self", "pages", "duplex", "i", "sheets"}, SOURCE_PATH, "__init__", false, false, functionTable, 21, null, null, 0, 1);
         perfectboundClassCode = Py.newCode(0, new String[]{}, SOURCE_PATH, "perfectbound", false, false, functionTable, 22, null, null, 0, 0);
         bookletInitCode = Py.newCode(3, new String[]{"self", "pages", "duplex", "length", "forwards", "backwards2", "i", "forwards2", "backwards"}, SOURCE_PATH, "__init__", false, false, functionTable, 23, null, null, 0, 1);
         bookletClassCode = Py.newCode(0, new String[]{}, SOURCE_PATH, "booklet", false, false, functionTable, 24, null, null, 0, 0);
         signaturesInitCode = Py.newCode(3, new String[]{"self", "pages", "duplex", "i", "padding", "pagetotal"}, SOURCE_PATH, "__init__", false, false, functionTable, 25, null, null, 0, 1);
         // Twelve slots for splitinfo: 1 the sheet counts, 9 the boundaries, 7 a slice, 4 the
         // resulting arrangements, 11 the running boundary.
         splitinfoCode = Py.newCode(1, new String[]{"self", "sigconfiguration", "start", "pages", "newsigs", "end", "number", "pagerange", "i", "splitpoints", "newlist", "point"}, SOURCE_PATH, "splitinfo", false, false, functionTable, 26, null, null, 0, 1);
         generatesignatureindexCode = Py.newCode(1, new String[]{"self", "signaturetotal", "i", "preliminarytotal", "flag", "factor", "modulus", "result"}, SOURCE_PATH, "generatesignatureindex", false, false, functionTable, 27, null, null, 0, 1);
         signaturesClassCode = Py.newCode(0, new String[]{}, SOURCE_PATH, "signatures", false, false, functionTable, 28, null, null, 0, 0);
         mainCode = Py.newCode(0, new String[]{}, SOURCE_PATH, "main", false, false, functionTable, 29, null, null, 0, 0);
      }

      /**
       * Builds the constants on first use and returns the module body; moduleDictInit calls this
       * directly.
       */
      public PyCode getMain() {
         if (mainCode == null) initConstants();
         return mainCode;
      }

      /**
       * Maps the index stored in a PyCode to its static body; an index with no case returns null.
       * These numbers must match the indexes passed to Py.newCode in initConstants, or a call
       * would run the wrong body with the wrong slot layout.
       */
      public PyObject call_function(int index, PyFrame frame, ThreadState ts) {
         switch (index){
            case 0:
            return bookInit(frame);
            case 1:
            return openpdf(frame);
            case 2:
            return closepdf(frame);
            case 3:
            return getcrop(frame);
            case 4:
            return getnumberpages(frame);
            case 5:
            return setformat(frame);
            case 6:
            return setpassword(frame);
            case 7:
            return setflyleaf(frame);
            case 8:
            return setduplex(frame);
            case 9:
            return setlockratio(frame);
            case 10:
            return setpapersize(frame);
            case 11:
            return settargetsize(frame);
            case 12:
            return removespaces(frame);
            case 13:
            return pagesizeextract(frame);
            case 14:
            return createpagelist(frame);
            case 15:
            return calculatesize(frame);
            case 16:
            return reformat(frame);
            case 17:
            return generatedocument(frame);
            case 18:
            return pageloops(frame);
            case 19:
            return laydownpages(frame);
            case 20:
            return bookClass(frame);
            case 21:
            return perfectboundInit(frame);
            case 22:
            return perfectboundClass(frame);
            case 23:
            return bookletInit(frame);
            case 24:
            return bookletClass(frame);
            case 25:
            return signaturesInit(frame);
            case 26:
            return splitinfo(frame);
            case 27:
            return generatesignatureindex(frame);
            case 28:
            return signaturesClass(frame);
            case 29:
            return mainModule(frame);
            default:
            return null;
         }
      }

      /**
       * Sets every attribute the other methods read. papersize starts as the A4 pair while
       * booksize starts as [None, None], which calculatesize cannot divide, so settargetsize has
       * to run before reformat.
       */
      private static PyObject bookInit(PyFrame frame) {
         // Paper sizes as [width, height]; 'ledger' is the '11x17' pair swapped, so it is wider
         // than tall.
         frame.getlocal(0).__setattr__("papersizes", new PyDictionary(new PyObject[] {PAPER_A0, new PyList(new PyObject[] {DIM_2384, DIM_3370}), PAPER_A1, new PyList(new PyObject[] {DIM_1684, DIM_2384}), PAPER_A2, new PyList(new PyObject[] {DIM_1191, DIM_1684}), PAPER_A3, new PyList(new PyObject[] {DIM_842, DIM_1191}), PAPER_A4, new PyList(new PyObject[] {DIM_595, DIM_842}), PAPER_A5, new PyList(new PyObject[] {DIM_420, DIM_595}), PAPER_A6, new PyList(new PyObject[] {DIM_297, DIM_420}), PAPER_A7, new PyList(new PyObject[] {DIM_210, DIM_297}), PAPER_A8, new PyList(new PyObject[] {DIM_148, DIM_210}), PAPER_A9, new PyList(new PyObject[] {DIM_105, DIM_148}), PAPER_A10, new PyList(new PyObject[] {DIM_73, DIM_105}), PAPER_11X17, new PyList(new PyObject[] {DIM_792, DIM_1224}), PAPER_LEDGER, new PyList(new PyObject[] {DIM_1224, DIM_792}), PAPER_LEGAL, new PyList(new PyObject[] {DIM_612, DIM_1008}), PAPER_LETTER, new PyList(new PyObject[] {DIM_612, DIM_792})}));
         // Book page sizes as [width, height]; the full-paper entry holds None twice and only
         // settargetsize turns that choice into numbers.
         frame.getlocal(0).__setattr__("targetbooksize", new PyDictionary(new PyObject[] {BOOK_120X180, new PyList(new PyObject[] {DIM_314_5, DIM_502}), BOOK_150X205, new PyList(new PyObject[] {DIM_368_5, DIM_558_5}), FULL_PAPER, new PyList(new PyObject[] {frame.getglobal("None"), frame.getglobal("None")})}));
         frame.getlocal(0).__setattr__("input", frame.getglobal("None"));
         frame.getlocal(0).__setattr__("currentdoc", frame.getglobal("None"));
         frame.getlocal(0).__setattr__("password", frame.getglobal("None"));
         frame.getlocal(0).__setattr__("directoryname", frame.getglobal("None"));
         // Stays None until openpdf reads a document.
         frame.getlocal(0).__setattr__("pagecount", frame.getglobal("None"));
         // Flags start at 0; the setters store whatever value they get, and every reader only
         // tests it for truth.
         frame.getlocal(0).__setattr__("duplex", ZERO);
         frame.getlocal(0).__setattr__("lockratio", ZERO);
         frame.getlocal(0).__setattr__("flyleaf", ZERO);
         frame.getlocal(0).__setattr__("format", FORMAT_SIGNATURES);
         frame.getlocal(0).__setattr__("papersize", frame.getlocal(0).__getattr__("papersizes").__getitem__(PAPER_A4));
         frame.getlocal(0).__setattr__("booksize", frame.getlocal(0).__getattr__("targetbooksize").__getitem__(FULL_PAPER));
         frame.getlocal(0).__setattr__("pagesize", frame.getglobal("None"));
         frame.getlocal(0).__setattr__("cropbox", frame.getglobal("None"));
         // Filled by createpagelist; booklet, perfectbound and signatures pad this same list
         // object in place when they receive it.
         frame.getlocal(0).__setattr__("pagelist", new PyList(new PyObject[] {}));
         // Collects every output path pageloops writes, in writing order.
         frame.getlocal(0).__setattr__("filelist", new PyList(new PyObject[] {}));
         return Py.None;
      }

      /**
       * Reads the PDF at inputpdf and records its names, page count, page size and cropbox. It
       * returns None on success, str(error) on IOError and ERR_UNDEFINED on any other failure, so
       * callers test for None. The reader uses self.password, so setpassword has to come first.
       */
      private static PyObject openpdf(PyFrame frame) {
         // filestuff is the (head, tail) pair from os.path.split; tail is the bare file name.
         frame.setlocal(2, frame.getglobal("os").__getattr__("path").__getattr__("split").__call__(frame.getlocal(1)));
         // Every output name derives from filename, which has lost its spaces and commas: 'my
         // file.pdf' becomes 'myfile.pdf'.
         frame.getlocal(0).__setattr__("filename", frame.getlocal(0).invoke("removespaces", frame.getlocal(2).__getitem__(ONE)));
         frame.getlocal(0).__setattr__("directorypath", frame.getlocal(2).__getitem__(ZERO));
         // Drops the last four characters and adds '-files': 'myfile.pdf' gives 'myfile-files'. A
         // name of four characters or fewer leaves just '-files'.
         frame.getlocal(0).__setattr__("directoryname", frame.getlocal(0).__getattr__("filename").__getslice__(null, FOUR.__neg__(), null)._add(DIRECTORY_SUFFIX));
         frame.setlocal(5, frame.getglobal("os").__getattr__("path").__getattr__("dirname").__call__(frame.getlocal(1)));
         // outputpath is the input's directory joined with directoryname.
         frame.getlocal(0).__setattr__("outputpath", frame.getglobal("os").__getattr__("path").__getattr__("join").__call__(frame.getlocal(5), frame.getlocal(0).__getattr__("directoryname")));
         try {
            // Binary mode for the PDF bytes handed to PdfReader.
            frame.getlocal(0).__setattr__("input", frame.getglobal("open").__call__(frame.getlocal(1), MODE_READ));
            frame.getlocal(0).__setattr__("currentdoc", frame.getglobal("PdfReader").__call__(frame.getlocal(0).__getattr__("input"), frame.getlocal(0).__getattr__("password")));
            Py.println(MSG_LOADED);
         }
         catch (Throwable caught) {
            // Py.setException turns any Throwable into a PyException so it can be matched against
            // Python exception classes.
            PyException pyException = Py.setException(caught, frame);
            // On IOError the error text is the return value and nothing after the try runs, so
            // pagecount, pagesize and cropbox keep their earlier values.
            if (Py.matchException(pyException, frame.getglobal("IOError"))) {
               frame.setlocal(6, pyException.value);
               frame.setlocal(4, frame.getglobal("str").__call__(frame.getlocal(6)));
               return frame.getlocal(4);
            }
            else {
               return ERR_UNDEFINED;
            }
         }
         // Page numbers used later run from 1 to this count.
         frame.getlocal(0).__setattr__("pagecount", frame.getlocal(0).__getattr__("currentdoc").invoke("getNumberOfPages"));
         // The media box of page 2 sets pagesize for the whole document. The cropbox is taken from
         // page 3 below. A shorter document uses its last page for both.
         frame.setlocal(3, frame.getlocal(0).__getattr__("currentdoc").invoke("getBoxSize", frame.getglobal("min").__call__(TWO, frame.getlocal(0).__getattr__("pagecount")), BOX_MEDIA));
         // pagesizeextract parses the string form of the media box and also sets pagesizex and
         // pagesizey as a side effect.
         frame.getlocal(0).__setattr__("pagesize", frame.getlocal(0).invoke("pagesizeextract", frame.getglobal("str").__call__(frame.getlocal(3))));
         frame.getlocal(0).__setattr__("cropbox", frame.getlocal(0).invoke("getcrop", frame.getglobal("min").__call__(THREE, frame.getlocal(0).__getattr__("pagecount"))));
         Py.printComma(LABEL_CROPBOX);
         Py.println(frame.getlocal(0).__getattr__("cropbox"));
         // A cropbox overrides the media size: its third and fourth numbers become pagesizex and
         // pagesizey.
         if (frame.getlocal(0).__getattr__("cropbox").__nonzero__()) {
            frame.getlocal(0).__setattr__("pagesizex", frame.getlocal(0).__getattr__("cropbox").__getitem__(TWO));
            frame.getlocal(0).__setattr__("pagesizey", frame.getlocal(0).__getattr__("cropbox").__getitem__(THREE));
         }
         // Only the input stream is closed here; currentdoc stays open for laydownpages and is
         // closed by closepdf.
         frame.getlocal(0).__getattr__("input").invoke("close");
         return Py.None;
      }

      /**
       * Closes the reader only when one exists; before a successful openpdf, currentdoc is None
       * and nothing happens.
       */
      private static PyObject closepdf(PyFrame frame) {
         if (frame.getlocal(0).__getattr__("currentdoc").__nonzero__()) {
            frame.getlocal(0).__getattr__("currentdoc").invoke("close");
         }
         return Py.None;
      }

      /**
       * Returns the cropbox of page index as four floats, or None when the page dictionary has no
       * CropBox entry. It parses the array's string form rather than its numbers, so '[0, 0, 595,
       * 842]' becomes [0.0, 0.0, 595.0, 842.0]. The order is the PDF rectangle order: lower-left x
       * and y, then upper-right x and y.
       */
      private static PyObject getcrop(PyFrame frame) {
         // getPageN takes a 1-based page number and returns that page's dictionary.
         frame.setlocal(8, frame.getlocal(0).__getattr__("currentdoc").invoke("getPageN", frame.getlocal(1)));
         frame.setlocal(5, frame.getlocal(8).invoke("getKeys"));
         if (frame.getlocal(8).invoke("contains", frame.getglobal("PdfName").__getattr__("CROPBOX")).__nonzero__()) {
            // getPdfObject resolves the entry when it is an indirect reference, giving the array
            // itself.
            frame.setlocal(2, frame.getlocal(0).__getattr__("currentdoc").invoke("getPdfObject", frame.getlocal(8).invoke("get", frame.getglobal("PdfName").__getattr__("CROPBOX"))));
            frame.setlocal(6, frame.getglobal("str").__call__(frame.getlocal(2)));
            // Drops the first and last characters, the enclosing brackets.
            frame.setlocal(6, frame.getlocal(6).__getslice__(ONE, ONE.__neg__(), null));
            frame.setlocal(7, frame.getlocal(6).invoke("split", COMMA));
            frame.setlocal(4, new PyList(new PyObject[] {}));
            int position = 0;
            PyObject values = frame.getlocal(7);
            PyObject value;
            // __finditem__ returns null past the last item, which ends these Python-style for
            // loops.
            while ((value=values.__finditem__(position++)) != null) {
               frame.setlocal(3, value);
               // float accepts the leading space left on each piece after splitting on commas.
               frame.getlocal(4).invoke("append", frame.getglobal("float").__call__(frame.getlocal(3)));
            }
            return frame.getlocal(4);
         }
         else {
            return frame.getglobal("None");
         }
      }

      /**
       * None until openpdf has read a document.
       */
      private static PyObject getnumberpages(PyFrame frame) {
         return frame.getlocal(0).__getattr__("pagecount");
      }

      /**
       * Only 'booklet', 'perfect bound' and 'signatures' lead to output; reformat and
       * generatedocument act on no other value.
       */
      private static PyObject setformat(PyFrame frame) {
         frame.getlocal(0).__setattr__("format", frame.getlocal(1));
         return Py.None;
      }

      /**
       * Read when openpdf builds the PdfReader, so it only has an effect if set before openpdf.
       */
      private static PyObject setpassword(PyFrame frame) {
         frame.getlocal(0).__setattr__("password", frame.getlocal(1));
         return Py.None;
      }

      /**
       * A true value makes createpagelist add two blank entries at each end of the page list.
       */
      private static PyObject setflyleaf(PyFrame frame) {
         frame.getlocal(0).__setattr__("flyleaf", frame.getlocal(1));
         return Py.None;
      }

      /**
       * True writes one file per arrangement with pairs alternating between the two layouts; false
       * writes separate side1 and side2 files.
       */
      private static PyObject setduplex(PyFrame frame) {
         frame.getlocal(0).__setattr__("duplex", frame.getlocal(1));
         return Py.None;
      }

      /**
       * A true value makes calculatesize use one scale for both axes instead of two.
       */
      private static PyObject setlockratio(PyFrame frame) {
         frame.getlocal(0).__setattr__("lockratio", frame.getlocal(1));
         return Py.None;
      }

      /**
       * Looks the name up in papersizes, so an unknown name raises KeyError. settargetsize reads
       * papersize for 'Full paper size', so this setter has to come before it.
       */
      private static PyObject setpapersize(PyFrame frame) {
         frame.getlocal(0).__setattr__("papersize", frame.getlocal(0).__getattr__("papersizes").__getitem__(frame.getlocal(1)));
         return Py.None;
      }

      /**
       * For 'Full paper size' the book page is half the paper's height wide and the paper's width
       * tall: A4 [595, 842] gives booksize [421.0, 595.0]. Any other name is looked up in
       * targetbooksize and raises KeyError if missing.
       */
      private static PyObject settargetsize(PyFrame frame) {
         if (frame.getlocal(1)._eq(FULL_PAPER).__nonzero__()) {
            frame.getlocal(0).__setattr__("booksize", new PyList(new PyObject[] {frame.getlocal(0).__getattr__("papersize").__getitem__(ONE)._mul(HALF), frame.getlocal(0).__getattr__("papersize").__getitem__(ZERO)}));
         }
         else {
            frame.getlocal(0).__setattr__("booksize", frame.getlocal(0).__getattr__("targetbooksize").__getitem__(frame.getlocal(1)));
         }
         return Py.None;
      }

      /**
       * Builds a new string one character at a time, skipping spaces and commas: 'a b,c.pdf' gives
       * 'abc.pdf'. An empty name gives ''.
       */
      private static PyObject removespaces(PyFrame frame) {
         frame.setlocal(2, EMPTY);
         int position = 0;
         PyObject characters = frame.getlocal(1);
         PyObject character;
         while ((character=characters.__finditem__(position++)) != null) {
            frame.setlocal(3, character);
            PyObject isSpace;
            // Python 'or' shape: the comma test runs only when the character is not a space.
            if (((isSpace=frame.getlocal(3)._eq(SPACE)).__nonzero__() ? isSpace : frame.getlocal(3)._eq(COMMA)).__nonzero__()) {
               // spaces and commas are dropped from the name
            }
            else {
               frame.setlocal(2, frame.getlocal(2)._add(frame.getlocal(3)));
            }
         }
         return frame.getlocal(2);
      }

      /**
       * Parses a WIDTHxHEIGHT size from the string form of a rectangle, keeping only the integer
       * digits of each side. For 'Rectangle: 595.0x842.0 (rot: 0 degrees)', slicing from 11 leaves
       * '595.0x842.0 (rot: 0 degrees)'. Splitting on 'x' gives two parts whose first digit runs
       * are '595' and '842', so pagesizex is 595.0, pagesizey 842.0, and that pair is returned.
       */
      private static PyObject pagesizeextract(PyFrame frame) {
         // The first eleven characters are treated as a label and dropped; strip removes
         // surrounding whitespace.
         frame.setlocal(4, frame.getglobal("string").__getattr__("strip").__call__(frame.getlocal(1).__getslice__(ELEVEN, null, null)));
         frame.setlocal(4, frame.getglobal("string").__getattr__("split").__call__(frame.getlocal(4), LETTER_X));
         frame.setlocal(5, frame.getglobal("re").__getattr__("compile").__call__(NUMBER_PATTERN));
         frame.setlocal(6, new PyList(new PyObject[] {}));
         int position = 0;
         PyObject parts = frame.getlocal(4);
         PyObject part;
         while ((part=parts.__finditem__(position++)) != null) {
            frame.setlocal(3, part);
            // A part with no digits gives an empty list, and the [0] lookup below then raises
            // IndexError.
            frame.setlocal(2, frame.getlocal(5).invoke("findall", frame.getlocal(3)));
            frame.getlocal(6).invoke("append", frame.getlocal(2).__getitem__(ZERO));
         }
         // Only the first two parts are used; a side of 595.5 gives 595.0 because only '595' was
         // kept.
         frame.getlocal(0).__setattr__("pagesizex", frame.getglobal("float").__call__(frame.getlocal(6).__getitem__(ZERO)));
         frame.getlocal(0).__setattr__("pagesizey", frame.getglobal("float").__call__(frame.getlocal(6).__getitem__(ONE)));
         return new PyList(new PyObject[] {frame.getlocal(0).__getattr__("pagesizex"), frame.getlocal(0).__getattr__("pagesizey")});
      }

      /**
       * Appends page numbers 1 to pagecount to self.pagelist, 1-based as getImportedPage expects.
       * With flyleaf set, it then adds two 'b' entries at the front and two at the end: 3 pages
       * give ['b', 'b', 1, 2, 3, 'b', 'b']. The existing list is appended to, not replaced.
       */
      private static PyObject createpagelist(PyFrame frame) {
         int position = 0;
         // range stops before its end, so adding one includes the last page.
         PyObject numbers = frame.getglobal("range").__call__(ONE, frame.getlocal(0).__getattr__("pagecount")._add(ONE));
         PyObject number;
         while ((number=numbers.__finditem__(position++)) != null) {
            frame.setlocal(1, number);
            frame.getlocal(0).__getattr__("pagelist").invoke("append", frame.getlocal(1));
         }
         if (frame.getlocal(0).__getattr__("flyleaf").__nonzero__()) {
            // Both inserts go to index 0, so both blanks end up before page 1.
            frame.getlocal(0).__getattr__("pagelist").invoke("insert", ZERO, BLANK_PAGE);
            frame.getlocal(0).__getattr__("pagelist").invoke("insert", ZERO, BLANK_PAGE);
            frame.getlocal(0).__getattr__("pagelist").invoke("append", BLANK_PAGE);
            frame.getlocal(0).__getattr__("pagelist").invoke("append", BLANK_PAGE);
         }
         return Py.None;
      }

      /**
       * Works out the scale factors and offsets that laydownpages passes to addTemplate. Pages go
       * two to a sheet side, turned a quarter turn, with the sheet's height split at centreline.
       * It needs pagesizex, pagesizey and cropbox from openpdf, plus numbers in booksize and
       * papersize.
       */
      private static PyObject calculatesize(PyFrame frame) {
         // Book and input aspect ratios, both as height over width.
         frame.setlocal(6, frame.getlocal(0).__getattr__("booksize").__getitem__(ONE)._div(frame.getlocal(0).__getattr__("booksize").__getitem__(ZERO)));
         frame.setlocal(5, frame.getlocal(0).__getattr__("pagesizey")._div(frame.getlocal(0).__getattr__("pagesizex")));
         // With lockratio, one scale is taken from the axis that keeps the page inside booksize.
         // For booksize [421, 595] (ratio 1.413) and a 612x792 page (ratio 1.294), the book is
         // relatively taller, so width decides: 421/612 = 0.688, giving a scaled height of about
         // 545, under 595.
         if (frame.getlocal(0).__getattr__("lockratio").__nonzero__()) {
            if (frame.getlocal(6)._gt(frame.getlocal(5)).__nonzero__()) {
               frame.setlocal(4, frame.getlocal(0).__getattr__("booksize").__getitem__(ZERO)._div(frame.getlocal(0).__getattr__("pagesizex")));
            }
            else {
               frame.setlocal(4, frame.getlocal(0).__getattr__("booksize").__getitem__(ONE)._div(frame.getlocal(0).__getattr__("pagesizey")));
            }
            frame.getlocal(0).__setattr__("scale1", frame.getlocal(4));
            frame.getlocal(0).__setattr__("scale2", frame.getlocal(4));
         }
         else {
            // Without lockratio each axis scales on its own, so the page fills booksize exactly
            // and may be stretched.
            frame.getlocal(0).__setattr__("scale1", frame.getlocal(0).__getattr__("booksize").__getitem__(ZERO)._div(frame.getlocal(0).__getattr__("pagesizex")));
            frame.getlocal(0).__setattr__("scale2", frame.getlocal(0).__getattr__("booksize").__getitem__(ONE)._div(frame.getlocal(0).__getattr__("pagesizey")));
         }
         frame.setlocal(10, frame.getlocal(0).__getattr__("papersize").__getitem__(ZERO));
         frame.setlocal(12, frame.getlocal(0).__getattr__("papersize").__getitem__(ONE));
         // Scaled page height and width. Because pages are turned, the scaled height runs across
         // the sheet's width and the scaled width runs along its height.
         frame.setlocal(3, frame.getlocal(0).__getattr__("pagesizey")._mul(frame.getlocal(0).__getattr__("scale2")));
         frame.setlocal(2, frame.getlocal(0).__getattr__("pagesizex")._mul(frame.getlocal(0).__getattr__("scale1")));
         frame.setlocal(9, frame.getlocal(12)._mul(HALF));
         // xpad centres the turned page across the sheet width; ypad is the gap between a half's
         // edge and the page. A4 paper, booksize [421, 595] and an A4 input give pageheight 595
         // and pagewidth 421, so xpad 0, ypad 0 and centreline 421.
         frame.setlocal(11, frame.getlocal(10)._sub(frame.getlocal(3))._div(TWO_FLOAT));
         frame.setlocal(8, frame.getlocal(9)._sub(frame.getlocal(2)));
         // side1 layout: template x origin at xpad, left-half y origin at sheetheight - ypad,
         // right-half y origin at centreline. With the numbers above that is base 0, left 842,
         // right 421.
         frame.getlocal(0).__setattr__("side1base", frame.getlocal(11));
         frame.getlocal(0).__setattr__("side1left", frame.getlocal(12)._sub(frame.getlocal(8)));
         frame.getlocal(0).__setattr__("side1right", frame.getlocal(9));
         // side2 layout mirrors side1: base sheetwidth - xpad, left ypad, right centreline. With
         // the numbers above that is 595, 0 and 421.
         frame.getlocal(0).__setattr__("side2base", frame.getlocal(10)._sub(frame.getlocal(11)));
         frame.getlocal(0).__setattr__("side2left", frame.getlocal(8));
         frame.getlocal(0).__setattr__("side2right", frame.getlocal(9));
         // A cropbox shifts each origin by its scaled lower-left corner, with opposite signs on
         // the two layouts because their matrices turn the page opposite ways.
         if (frame.getlocal(0).__getattr__("cropbox").__nonzero__()) {
            frame.setlocal(7, frame.getlocal(0).__getattr__("cropbox").__getitem__(ZERO)._mul(frame.getlocal(0).__getattr__("scale1")));
            frame.setlocal(1, frame.getlocal(0).__getattr__("cropbox").__getitem__(ONE)._mul(frame.getlocal(0).__getattr__("scale2")));
            frame.getlocal(0).__setattr__("side1base", frame.getlocal(0).__getattr__("side1base")._sub(frame.getlocal(1)));
            frame.getlocal(0).__setattr__("side1left", frame.getlocal(0).__getattr__("side1left")._add(frame.getlocal(7)));
            frame.getlocal(0).__setattr__("side2base", frame.getlocal(0).__getattr__("side2base")._add(frame.getlocal(1)));
            frame.getlocal(0).__setattr__("side2left", frame.getlocal(0).__getattr__("side2left")._sub(frame.getlocal(7)));
         }
         return Py.None;
      }

      /**
       * Runs the conversion after openpdf and the setters: build the page list, compute sizes,
       * rearrange by format into self.pages, then write the files. Each arrangement class takes
       * pagelist and duplex and exposes its result as .pagelist. booklet and perfectbound give a
       * list of one or two lists; signatures gives one such result per signature.
       */
      private static PyObject reformat(PyFrame frame) {
         frame.getlocal(0).invoke("createpagelist");
         frame.getlocal(0).invoke("calculatesize");
         if (frame.getlocal(0).__getattr__("format")._eq(FORMAT_BOOKLET).__nonzero__()) {
            frame.setlocal(1, frame.getglobal("booklet").__call__(frame.getlocal(0).__getattr__("pagelist"), frame.getlocal(0).__getattr__("duplex")));
            frame.getlocal(0).__setattr__("pages", frame.getlocal(1).__getattr__("pagelist"));
         }
         else {
            if (frame.getlocal(0).__getattr__("format")._eq(FORMAT_PERFECT).__nonzero__()) {
               frame.setlocal(1, frame.getglobal("perfectbound").__call__(frame.getlocal(0).__getattr__("pagelist"), frame.getlocal(0).__getattr__("duplex")));
               frame.getlocal(0).__setattr__("pages", frame.getlocal(1).__getattr__("pagelist"));
            }
            else {
               if (frame.getlocal(0).__getattr__("format")._eq(FORMAT_SIGNATURES).__nonzero__()) {
                  frame.setlocal(1, frame.getglobal("signatures").__call__(frame.getlocal(0).__getattr__("pagelist"), frame.getlocal(0).__getattr__("duplex")));
                  frame.getlocal(0).__setattr__("pages", frame.getlocal(1).__getattr__("pagelist"));
               }
            }
         }
         // Runs even when format matched none of the three names; generatedocument then only makes
         // the directory.
         frame.getlocal(0).invoke("generatedocument");
         Py.printComma(MSG_FINISHED);
         Py.println(frame.getlocal(0).__getattr__("filename"));
         return Py.None;
      }

      /**
       * Makes the output directory, relative to the current working directory, and hands each
       * arrangement to pageloops. booklet and perfect bound make one call, named after filename
       * with number 1. signatures make one call per signature, named 'signature' with its index
       * counted from 0.
       */
      private static PyObject generatedocument(PyFrame frame) {
         PyObject formatMatch;
         Py.println(MSG_OPENING);
         // mkdir runs only when the path is absent, since os.mkdir fails on an existing path.
         if (frame.getglobal("os").__getattr__("path").__getattr__("exists").__call__(frame.getlocal(0).__getattr__("directoryname")).__not__().__nonzero__()) {
            frame.getglobal("os").__getattr__("mkdir").__call__(frame.getlocal(0).__getattr__("directoryname"));
         }
         // Python 'or' of the two format tests; both formats yield a single arrangement in
         // self.pages.
         if (((formatMatch=frame.getlocal(0).__getattr__("format")._eq(FORMAT_BOOKLET)).__nonzero__() ? formatMatch : frame.getlocal(0).__getattr__("format")._eq(FORMAT_PERFECT)).__nonzero__()) {
            frame.getlocal(0).invoke("pageloops", new PyObject[] {frame.getlocal(0).__getattr__("pages"), frame.getlocal(0).__getattr__("filename"), ONE});
         }
         else {
            if (frame.getlocal(0).__getattr__("format")._eq(FORMAT_SIGNATURES).__nonzero__()) {
               int position = 0;
               // pages here holds one booklet result per signature, as built by splitinfo.
               PyObject indexes = frame.getglobal("range").__call__(frame.getglobal("len").__call__(frame.getlocal(0).__getattr__("pages")));
               PyObject index;
               while ((index=indexes.__finditem__(position++)) != null) {
                  frame.setlocal(1, index);
                  // Signature i's arrangement and the number i go to pageloops, which uses i in
                  // the file names.
                  frame.getlocal(0).invoke("pageloops", new PyObject[] {frame.getlocal(0).__getattr__("pages").__getitem__(frame.getlocal(1)), PREFIX_SIGNATURE, frame.getlocal(1)});
               }
            }
         }
         return Py.None;
      }

      /**
       * Builds output paths as directoryname + '/' + id + idnumber + suffix and calls laydownpages
       * for each. With duplex on, pages[0] goes to one '.pdf' file; otherwise pages[0] goes to the
       * 'side1.pdf' file and pages[1] to 'side2.pdf'. Signature 2 without duplex gives
       * 'doc-files/signature2side1.pdf' and 'doc-files/signature2side2.pdf'.
       */
      private static PyObject pageloops(PyFrame frame) {
         // idnumber arrives as an int and is turned into text for the concatenation below.
         frame.setlocal(3, frame.getglobal("str").__call__(frame.getlocal(3)));
         if (frame.getlocal(0).__getattr__("duplex").__nonzero__()) {
            frame.setlocal(4, frame.getlocal(0).__getattr__("directoryname")._add(SEPARATOR)._add(frame.getlocal(2))._add(frame.getlocal(3))._add(PDF_EXT));
            // dupflag 0 leaves the layout choice for each sheet side to laydownpages and
            // self.duplex.
            frame.getlocal(0).invoke("laydownpages", new PyObject[] {frame.getlocal(4), frame.getlocal(1).__getitem__(ZERO), ZERO});
            frame.getlocal(0).__getattr__("filelist").invoke("append", frame.getlocal(4));
         }
         else {
            frame.setlocal(6, frame.getlocal(0).__getattr__("directoryname")._add(SEPARATOR)._add(frame.getlocal(2))._add(frame.getlocal(3))._add(SIDE1_NAME));
            frame.setlocal(5, frame.getlocal(0).__getattr__("directoryname")._add(SEPARATOR)._add(frame.getlocal(2))._add(frame.getlocal(3))._add(SIDE2_NAME));
            frame.getlocal(0).invoke("laydownpages", new PyObject[] {frame.getlocal(6), frame.getlocal(1).__getitem__(ZERO), ZERO});
            // dupflag 1 forces the side2 layout for every sheet side in this file.
            frame.getlocal(0).invoke("laydownpages", new PyObject[] {frame.getlocal(5), frame.getlocal(1).__getitem__(ONE), ONE});
            // Paths are recorded in filelist in the order the files were written.
            frame.getlocal(0).__getattr__("filelist").invoke("append", frame.getlocal(6));
            frame.getlocal(0).__getattr__("filelist").invoke("append", frame.getlocal(5));
         }
         return Py.None;
      }

      /**
       * Writes one PDF of papersize pages, placing the entries of pagelist two per sheet side in
       * order; each entry is a 1-based page number or 'b'. Pages are drawn as templates with the
       * matrix (0, b, c, 0, e, f), which maps a source point (x, y) to (c*y + e, b*x + f), a
       * quarter turn that also scales.
       */
      private static PyObject laydownpages(PyFrame frame) {
         // Sheet size comes from papersize; the document is opened only after PdfWriter is
         // attached to it.
         frame.setlocal(14, frame.getglobal("Document").__call__(frame.getglobal("Rectangle").__call__(frame.getlocal(0).__getattr__("papersize").__getitem__(ZERO), frame.getlocal(0).__getattr__("papersize").__getitem__(ONE))));
         // PdfWriter writes to the file opened at outname.
         frame.setlocal(8, frame.getglobal("PdfWriter").__getattr__("getInstance").__call__(frame.getlocal(14), frame.getglobal("open").__call__(frame.getlocal(1), MODE_WRITE)));
         frame.getlocal(14).invoke("open");
         // All templates are drawn on the direct content layer of the current page.
         frame.setlocal(4, frame.getlocal(8).invoke("getDirectContent"));
         int position = 0;
         PyObject indexes = frame.getglobal("range").__call__(frame.getglobal("len").__call__(frame.getlocal(2)));
         PyObject index;
         while ((index=indexes.__finditem__(position++)) != null) {
            frame.setlocal(12, index);
            frame.setlocal(13, frame.getlocal(2).__getitem__(frame.getlocal(12)));
            // Even positions start a new sheet side and go to its left half; odd positions fill the right half.
            if (frame.getlocal(12)._mod(TWO)._eq(ZERO).__nonzero__()) {
               frame.getlocal(14).invoke("newPage");
               frame.getlocal(14).invoke("add", frame.getglobal("Chunk").__getattr__("NEWLINE"));
               PyObject dupflag;
               PyObject backSide;
               // Python 'dupflag or ((i + 2) % 4 == 0 and self.duplex)'. With duplex on, indexes
               // 2, 6, 10 and so on use side2. In the duplex list [8, 1, 2, 7, 6, 3, 4, 5], the
               // pairs 8,1 and 6,3 use side1 and the pairs 2,7 and 4,5 use side2.
               if (((dupflag=frame.getlocal(3)).__nonzero__() ? dupflag : ((backSide=frame.getlocal(12)._add(TWO)._mod(FOUR)._eq(ZERO)).__nonzero__() ? frame.getlocal(0).__getattr__("duplex") : backSide)).__nonzero__()) {
                  // side2 layout: b = scale1, c = -scale2. With the A4 numbers, x runs from 595
                  // down to 0, the left half covers y 0 to 421 and the right half 421 to 842.
                  frame.setlocal(9, frame.getlocal(0).__getattr__("side2base"));
                  frame.setlocal(7, frame.getlocal(0).__getattr__("side2right"));
                  frame.setlocal(6, frame.getlocal(0).__getattr__("side2left"));
                  frame.setlocal(11, frame.getlocal(0).__getattr__("scale1"));
                  frame.setlocal(10, frame.getlocal(0).__getattr__("scale2").__neg__());
               }
               else {
                  // side1 layout: b = -scale1, c = scale2. With the A4 numbers, x runs from 0 to
                  // 595, the left half spans y 842 down to 421 and the right half 421 down to 0.
                  frame.setlocal(9, frame.getlocal(0).__getattr__("side1base"));
                  frame.setlocal(7, frame.getlocal(0).__getattr__("side1right"));
                  frame.setlocal(6, frame.getlocal(0).__getattr__("side1left"));
                  frame.setlocal(11, frame.getlocal(0).__getattr__("scale1").__neg__());
                  frame.setlocal(10, frame.getlocal(0).__getattr__("scale2"));
               }
               // A 'b' entry still started the sheet side and set its layout above; it just draws
               // nothing in the left half.
               if (frame.getlocal(13)._eq(BLANK_PAGE).__nonzero__()) {
               }
               else {
                  frame.setlocal(5, frame.getlocal(8).invoke("getImportedPage", frame.getlocal(0).__getattr__("currentdoc"), frame.getlocal(13)));
                  // ZERO.__neg__() is 0 for the a term; f is the left offset, used by the first
                  // page of each side.
                  frame.getlocal(4).invoke("addTemplate", new PyObject[] {frame.getlocal(5), ZERO.__neg__(), frame.getlocal(11), frame.getlocal(10), ZERO, frame.getlocal(9), frame.getlocal(6)});
               }
            }
            else {
               // Odd indexes reuse the layout chosen at the even index before them and draw at the
               // right offset; a 'b' leaves that half empty.
               if (frame.getlocal(13)._eq(BLANK_PAGE).__nonzero__()) {
               }
               else {
                  frame.setlocal(5, frame.getlocal(8).invoke("getImportedPage", frame.getlocal(0).__getattr__("currentdoc"), frame.getlocal(13)));
                  frame.getlocal(4).invoke("addTemplate", new PyObject[] {frame.getlocal(5), ZERO.__neg__(), frame.getlocal(11), frame.getlocal(10), ZERO, frame.getlocal(9), frame.getlocal(7)});
               }
            }
         }
         // Closing the document finishes the output file.
         frame.getlocal(14).invoke("close");
         return Py.None;
      }

      /**
       * Class body for book: binds each method name to a PyFunction over its code and returns the
       * frame's locals, which Py.makeClass uses as the class dictionary. A body not bound here
       * cannot be reached through invoke, even though its code object exists.
       */
      private static PyObject bookClass(PyFrame frame) {
         frame.setlocal("__init__", new PyFunction(frame.f_globals, new PyObject[] {}, bookInitCode));
         frame.setlocal("openpdf", new PyFunction(frame.f_globals, new PyObject[] {}, openpdfCode));
         frame.setlocal("closepdf", new PyFunction(frame.f_globals, new PyObject[] {}, closepdfCode));
         frame.setlocal("getcrop", new PyFunction(frame.f_globals, new PyObject[] {}, getcropCode));
         frame.setlocal("getnumberpages", new PyFunction(frame.f_globals, new PyObject[] {}, getnumberpagesCode));
         frame.setlocal("setformat", new PyFunction(frame.f_globals, new PyObject[] {}, setformatCode));
         frame.setlocal("setpassword", new PyFunction(frame.f_globals, new PyObject[] {}, setpasswordCode));
         frame.setlocal("setflyleaf", new PyFunction(frame.f_globals, new PyObject[] {}, setflyleafCode));
         frame.setlocal("setduplex", new PyFunction(frame.f_globals, new PyObject[] {}, setduplexCode));
         frame.setlocal("setlockratio", new PyFunction(frame.f_globals, new PyObject[] {}, setlockratioCode));
         frame.setlocal("setpapersize", new PyFunction(frame.f_globals, new PyObject[] {}, setpapersizeCode));
         frame.setlocal("settargetsize", new PyFunction(frame.f_globals, new PyObject[] {}, settargetsizeCode));
         frame.setlocal("removespaces", new PyFunction(frame.f_globals, new PyObject[] {}, removespacesCode));
         frame.setlocal("pagesizeextract", new PyFunction(frame.f_globals, new PyObject[] {}, pagesizeextractCode));
         frame.setlocal("createpagelist", new PyFunction(frame.f_globals, new PyObject[] {}, createpagelistCode));
         frame.setlocal("calculatesize", new PyFunction(frame.f_globals, new PyObject[] {}, calculatesizeCode));
         frame.setlocal("reformat", new PyFunction(frame.f_globals, new PyObject[] {}, reformatCode));
         frame.setlocal("generatedocument", new PyFunction(frame.f_globals, new PyObject[] {}, generatedocumentCode));
         frame.setlocal("pageloops", new PyFunction(frame.f_globals, new PyObject[] {}, pageloopsCode));
         frame.setlocal("laydownpages", new PyFunction(frame.f_globals, new PyObject[] {}, laydownpagesCode));
         return frame.getf_locals();
      }

      /**
       * Pads pages to a multiple of four, then takes them in groups of four in 4-1-2-3 order. For
       * pages 1 to 8, duplex gives [[4, 1, 2, 3, 8, 5, 6, 7]]; otherwise the first list gets [4,
       * 1, 8, 5] and the second [2, 3, 6, 7]. pages is the caller's list object, so the padding
       * lands there too.
       */
      private static PyObject perfectboundInit(PyFrame frame) {
         frame.getlocal(0).__setattr__("duplex", frame.getlocal(2));
         if (frame.getlocal(0).__getattr__("duplex").__nonzero__()) {
            // Duplex uses one list, whose pairs alternate layouts in laydownpages; otherwise there
            // are two lists, one per output file.
            frame.getlocal(0).__setattr__("pagelist", new PyList(new PyObject[] {new PyList(new PyObject[] {})}));
         }
         else {
            frame.getlocal(0).__setattr__("pagelist", new PyList(new PyObject[] {new PyList(new PyObject[] {}), new PyList(new PyObject[] {})}));
         }
         // Blank pages make up the last group of four, as signatures does. The range stops at
         // len(pages) - 3, so 12 pages give starts 0, 4 and 8.
         while (frame.getglobal("len").__call__(frame.getlocal(1))._mod(FOUR).__nonzero__()) {
            frame.getlocal(1).invoke("append", BLANK_PAGE);
         }
         frame.setlocal(4, frame.getglobal("len").__call__(frame.getlocal(1))._sub(THREE));
         int position = 0;
         PyObject starts = frame.getglobal("range").__call__(ZERO, frame.getlocal(4), FOUR);
         PyObject start;
         while ((start=starts.__finditem__(position++)) != null) {
            frame.setlocal(3, start);
            if (frame.getlocal(0).__getattr__("duplex").__nonzero__()) {
               // Within each group, 4 and 1 fill one sheet side and 2 and 3 fill the next.
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ZERO).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(3)._add(THREE)));
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ZERO).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(3)));
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ZERO).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(3)._add(ONE)));
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ZERO).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(3)._add(TWO)));
            }
            else {
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ZERO).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(3)._add(THREE)));
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ZERO).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(3)));
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ONE).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(3)._add(ONE)));
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ONE).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(3)._add(TWO)));
            }
         }
         // Prints the label and the arrangement on one line.
         Py.printComma(MSG_PERFECTBOUND_PAGELIST);
         Py.println(frame.getlocal(0).__getattr__("pagelist"));
         return Py.None;
      }

      private static PyObject perfectboundClass(PyFrame frame) {
         frame.setlocal("__init__", new PyFunction(frame.f_globals, new PyObject[] {}, perfectboundInitCode));
         return frame.getf_locals();
      }

      /**
       * Nests pages so that folding the stacked sheets in half puts them in order: four indexes
       * start at the two ends and move inwards by two per sheet. For pages 1 to 8, duplex gives
       * [[8, 1, 2, 7, 6, 3, 4, 5]]; otherwise the first list gets [8, 1, 6, 3] and the second [2,
       * 7, 4, 5].
       */
      private static PyObject bookletInit(PyFrame frame) {
         frame.getlocal(0).__setattr__("duplex", frame.getlocal(2));
         if (frame.getlocal(0).__getattr__("duplex").__nonzero__()) {
            frame.getlocal(0).__setattr__("pagelist", new PyList(new PyObject[] {new PyList(new PyObject[] {})}));
         }
         else {
            frame.getlocal(0).__setattr__("pagelist", new PyList(new PyObject[] {new PyList(new PyObject[] {}), new PyList(new PyObject[] {})}));
         }
         // The indexes need len(pages) to be a multiple of 4, so blank pages are appended first,
         // as signatures does.
         while (frame.getglobal("len").__call__(frame.getlocal(1))._mod(FOUR).__nonzero__()) {
            frame.getlocal(1).invoke("append", BLANK_PAGE);
         }
         // For length 8 the indexes start at backwards 7, forwards 0, backwards2 6 and forwards2
         // 1.
         frame.setlocal(3, frame.getglobal("len").__call__(frame.getlocal(1)));
         frame.setlocal(4, ZERO);
         frame.setlocal(8, frame.getlocal(3)._sub(ONE));
         frame.setlocal(5, frame.getlocal(3)._sub(TWO));
         frame.setlocal(7, ONE);
         int position = 0;
         // One step per sheet: the range has len(pages) / 4 values, and each step uses four pages.
         PyObject steps = frame.getglobal("range").__call__(ZERO, frame.getlocal(3), FOUR);
         PyObject step;
         while ((step=steps.__finditem__(position++)) != null) {
            frame.setlocal(6, step);
            if (frame.getlocal(0).__getattr__("duplex").__nonzero__()) {
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ZERO).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(8)));
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ZERO).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(4)));
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ZERO).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(7)));
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ZERO).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(5)));
            }
            else {
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ZERO).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(8)));
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ZERO).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(4)));
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ONE).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(7)));
               frame.getlocal(0).__getattr__("pagelist").__getitem__(ONE).invoke("append", frame.getlocal(1).__getitem__(frame.getlocal(5)));
            }
            // Each index moves two places per sheet; the second step for 8 pages uses indexes 5,
            // 2, 3 and 4, which are pages 6, 3, 4 and 5.
            frame.setlocal(8, frame.getlocal(8)._sub(TWO));
            frame.setlocal(4, frame.getlocal(4)._add(TWO));
            frame.setlocal(5, frame.getlocal(5)._sub(TWO));
            frame.setlocal(7, frame.getlocal(7)._add(TWO));
         }
         return Py.None;
      }

      private static PyObject bookletClass(PyFrame frame) {
         frame.setlocal("__init__", new PyFunction(frame.f_globals, new PyObject[] {}, bookletInitCode));
         return frame.getf_locals();
      }

      /**
       * Pads pages to whole sheets, four pages per sheet, then calls splitinfo to cut them into
       * signatures. 10 pages give sheets 10/4 = 2 with remainder 2, so sheets becomes 3 and two
       * 'b' are added, making 12. pagelist is the caller's list object, so the padding also lands
       * there.
       */
      private static PyObject signaturesInit(PyFrame frame) {
         frame.getlocal(0).__setattr__("duplex", frame.getlocal(2));
         frame.getlocal(0).__setattr__("pagelist", frame.getlocal(1));
         frame.getlocal(0).__setattr__("signaturepagelists", new PyList(new PyObject[] {}));
         // Index n holds the sheets per signature for n sheets, and for n from 1 to 48 the sizes
         // add up to n: index 17 is (9, 8) and index 35 is (7, 7, 7, 7, 7). Index 0 holds (1,).
         frame.getlocal(0).__setattr__("signatureconfigurations", new PyList(new PyObject[] {new PyTuple(new PyObject[] {ONE}), new PyTuple(new PyObject[] {ONE}), new PyTuple(new PyObject[] {TWO}), new PyTuple(new PyObject[] {THREE}), new PyTuple(new PyObject[] {FOUR}), new PyTuple(new PyObject[] {FIVE}), new PyTuple(new PyObject[] {SIX}), new PyTuple(new PyObject[] {SEVEN}), new PyTuple(new PyObject[] {EIGHT}), new PyTuple(new PyObject[] {NINE}), new PyTuple(new PyObject[] {TEN}), new PyTuple(new PyObject[] {ELEVEN}), new PyTuple(new PyObject[] {TWELVE}), new PyTuple(new PyObject[] {THIRTEEN}), new PyTuple(new PyObject[] {FOURTEEN}), new PyTuple(new PyObject[] {FIFTEEN}), new PyTuple(new PyObject[] {SIXTEEN}), new PyTuple(new PyObject[] {NINE, EIGHT}), new PyTuple(new PyObject[] {NINE, NINE}), new PyTuple(new PyObject[] {TEN, NINE}), new PyTuple(new PyObject[] {TEN, TEN}), new PyTuple(new PyObject[] {SEVEN, SEVEN, SEVEN}), new PyTuple(new PyObject[] {EIGHT, SEVEN, SEVEN}), new PyTuple(new PyObject[] {EIGHT, EIGHT, SEVEN}), new PyTuple(new PyObject[] {EIGHT, EIGHT, EIGHT}), new PyTuple(new PyObject[] {NINE, EIGHT, EIGHT}), new PyTuple(new PyObject[] {NINE, NINE, EIGHT}), new PyTuple(new PyObject[] {NINE, NINE, NINE}), new PyTuple(new PyObject[] {SEVEN, SEVEN, SEVEN, SEVEN}), new PyTuple(new PyObject[] {EIGHT, SEVEN, SEVEN, SEVEN}), new PyTuple(new PyObject[] {EIGHT, EIGHT, SEVEN, SEVEN}), new PyTuple(new PyObject[] {EIGHT, EIGHT, EIGHT, SEVEN}), new PyTuple(new PyObject[] {EIGHT, EIGHT, EIGHT, EIGHT}), new PyTuple(new PyObject[] {NINE, EIGHT, EIGHT, EIGHT}), new PyTuple(new PyObject[] {NINE, NINE, EIGHT, EIGHT}), new PyTuple(new PyObject[] {SEVEN, SEVEN, SEVEN, SEVEN, SEVEN}), new PyTuple(new PyObject[] {EIGHT, SEVEN, SEVEN, SEVEN, SEVEN}), new PyTuple(new PyObject[] {EIGHT, EIGHT, SEVEN, SEVEN, SEVEN}), new PyTuple(new PyObject[] {EIGHT, EIGHT, EIGHT, SEVEN, SEVEN}), new PyTuple(new PyObject[] {EIGHT, EIGHT, EIGHT, EIGHT, SEVEN}), new PyTuple(new PyObject[] {EIGHT, EIGHT, EIGHT, EIGHT, EIGHT}), new PyTuple(new PyObject[] {NINE, EIGHT, EIGHT, EIGHT, EIGHT}), new PyTuple(new PyObject[] {SEVEN, SEVEN, SEVEN, SEVEN, SEVEN, SEVEN}), new PyTuple(new PyObject[] {EIGHT, SEVEN, SEVEN, SEVEN, SEVEN, SEVEN}), new PyTuple(new PyObject[] {EIGHT, EIGHT, SEVEN, SEVEN, SEVEN, SEVEN}), new PyTuple(new PyObject[] {EIGHT, EIGHT, EIGHT, SEVEN, SEVEN, SEVEN}), new PyTuple(new PyObject[] {EIGHT, EIGHT, EIGHT, EIGHT, SEVEN, SEVEN}), new PyTuple(new PyObject[] {EIGHT, EIGHT, EIGHT, EIGHT, EIGHT, SEVEN}), new PyTuple(new PyObject[] {EIGHT, EIGHT, EIGHT, EIGHT, EIGHT, EIGHT})}));
         frame.setlocal(5, frame.getglobal("len").__call__(frame.getlocal(0).__getattr__("pagelist")));
         // Both values are ints, so this division floors.
         frame.getlocal(0).__setattr__("sheets", frame.getlocal(5)._div(FOUR));
         if (frame.getlocal(5)._mod(FOUR)._gt(ZERO).__nonzero__()) {
            frame.getlocal(0).__setattr__("sheets", frame.getlocal(0).__getattr__("sheets")._iadd(ONE));
            // padding is the page shortfall to a full last sheet, from 1 to 3 inside this branch.
            frame.setlocal(4, frame.getlocal(0).__getattr__("sheets")._mul(FOUR)._sub(frame.getlocal(5)));
            int position = 0;
            PyObject paddingRange = frame.getglobal("range").__call__(frame.getlocal(4));
            PyObject padIndex;
            while ((padIndex=paddingRange.__finditem__(position++)) != null) {
               frame.setlocal(3, padIndex);
               frame.getlocal(0).__getattr__("pagelist").invoke("append", BLANK_PAGE);
            }
         }
         frame.getlocal(0).invoke("splitinfo");
         return Py.None;
      }

      /**
       * Picks sheet counts per signature, turns them into page boundaries, cuts pagelist into
       * slices and runs booklet on each. With 17 sheets, (9, 8) gives splitpoints [0, 36, 68], so
       * the slices are [0:36] and [36:68], and pagelist becomes two booklet arrangements.
       */
      private static PyObject splitinfo(PyFrame frame) {
         // The table only reaches index 48, so larger sheet counts are computed instead of looked
         // up.
         if (frame.getlocal(0).__getattr__("sheets")._gt(FORTY_EIGHT).__nonzero__()) {
            frame.setlocal(1, frame.getlocal(0).invoke("generatesignatureindex"));
         }
         else {
            // Looked up by sheet count, so index 0 is only reached for an empty page list.
            frame.setlocal(1, frame.getlocal(0).__getattr__("signatureconfigurations").__getitem__(frame.getlocal(0).__getattr__("sheets")));
         }
         frame.setlocal(11, ZERO);
         // splitpoints starts at 0, so each consecutive pair gives one slice's start and end.
         frame.setlocal(9, new PyList(new PyObject[] {ZERO}));
         int sizePosition = 0;
         PyObject sizes = frame.getlocal(1);
         PyObject item;
         while ((item=sizes.__finditem__(sizePosition++)) != null) {
            frame.setlocal(6, item);
            // point accumulates four pages per sheet of each signature.
            frame.setlocal(11, frame.getlocal(11)._add(frame.getlocal(6)._mul(FOUR)));
            frame.getlocal(9).invoke("append", frame.getlocal(11));
         }
         int rangePosition = 0;
         PyObject indexes = frame.getglobal("range").__call__(frame.getglobal("len").__call__(frame.getlocal(1)));
         while ((item=indexes.__finditem__(rangePosition++)) != null) {
            frame.setlocal(8, item);
            frame.setlocal(7, new PyList(new PyObject[] {}));
            frame.setlocal(2, frame.getlocal(9).__getitem__(frame.getlocal(8)));
            frame.setlocal(5, frame.getlocal(9).__getitem__(frame.getlocal(8)._add(ONE)));
            // Each slice length is a multiple of four, so booklet adds no blanks to it.
            frame.setlocal(7, frame.getlocal(0).__getattr__("pagelist").__getslice__(frame.getlocal(2), frame.getlocal(5), null));
            frame.getlocal(0).__getattr__("signaturepagelists").invoke("append", frame.getlocal(7));
         }
         frame.setlocal(4, new PyList(new PyObject[] {}));
         int listPosition = 0;
         PyObject pagelists = frame.getlocal(0).__getattr__("signaturepagelists");
         while ((item=pagelists.__finditem__(listPosition++)) != null) {
            frame.setlocal(3, item);
            // booklet is looked up as a module global at call time, and each slice gets the same
            // duplex setting.
            frame.setlocal(10, frame.getglobal("booklet").__call__(frame.getlocal(3), frame.getlocal(0).__getattr__("duplex")));
            frame.getlocal(4).invoke("append", frame.getlocal(10).__getattr__("pagelist"));
         }
         // pagelist now holds booklet results rather than page numbers; generatedocument walks it
         // with one pageloops call each.
         frame.getlocal(0).__setattr__("pagelist", frame.getlocal(4));
         return Py.None;
      }

      /**
       * Splits more than 48 sheets into signatures of 7 or 8 sheets. The count is sheets / 8
       * rounded up; with a remainder, the first factor signatures get 8 and the rest 7, otherwise
       * all get 8. For 50 sheets, 6 remainder 2 gives 7 signatures and factor 7 - 7 + 1 = 1, so
       * [8, 7, 7, 7, 7, 7, 7], which adds to 50. For any count over 48 the sizes add up to sheets.
       */
      private static PyObject generatesignatureindex(PyFrame frame) {
         // sheets is an int, so this floors.
         frame.setlocal(3, frame.getlocal(0).__getattr__("sheets")._div(EIGHT));
         frame.setlocal(6, frame.getlocal(0).__getattr__("sheets")._mod(EIGHT));
         if (frame.getlocal(6)._gt(ZERO).__nonzero__()) {
            // flag records that the last eight-sheet block was partial and some signatures must be
            // 7.
            frame.setlocal(1, frame.getlocal(3)._add(ONE));
            frame.setlocal(4, ONE);
         }
         else {
            frame.setlocal(1, frame.getlocal(3));
            frame.setlocal(4, ZERO);
         }
         // factor = signatures - 7 + remainder - 1 counts the eight-sheet signatures. For 63
         // sheets it is 8 - 7 + 6 = 7, giving seven 8s and one 7, which adds to 63.
         frame.setlocal(5, frame.getlocal(1)._sub(SEVEN));
         frame.setlocal(5, frame.getlocal(5)._iadd(frame.getlocal(6)._sub(ONE)));
         frame.setlocal(7, new PyList(new PyObject[] {}));
         int position = 0;
         PyObject indexes = frame.getglobal("range").__call__(frame.getlocal(1));
         PyObject index;
         while ((index=indexes.__finditem__(position++)) != null) {
            frame.setlocal(2, index);
            PyObject pastFactor;
            // Python 'i >= factor and flag': with no remainder flag is 0 and every entry is 8, so
            // 56 sheets gives seven 8s.
            if (((pastFactor=frame.getlocal(2)._ge(frame.getlocal(5))).__nonzero__() ? frame.getlocal(4) : pastFactor).__nonzero__()) {
               frame.getlocal(7).invoke("append", SEVEN);
            }
            else {
               frame.getlocal(7).invoke("append", EIGHT);
            }
         }
         return frame.getlocal(7);
      }

      /**
       * Class body for signatures, binding its constructor and its two helpers, which the
       * constructor calls through invoke.
       */
      private static PyObject signaturesClass(PyFrame frame) {
         frame.setlocal("__init__", new PyFunction(frame.f_globals, new PyObject[] {}, signaturesInitCode));
         frame.setlocal("splitinfo", new PyFunction(frame.f_globals, new PyObject[] {}, splitinfoCode));
         frame.setlocal("generatesignatureindex", new PyFunction(frame.f_globals, new PyObject[] {}, generatesignatureindexCode));
         return frame.getf_locals();
      }

      /**
       * Module body: stores __file__, imports os, string, re, sys and everything from javax.swing,
       * plus the iText classes the methods look up as globals, then makes the four classes.
       * Module-level setlocal writes into the module dictionary, which is where the methods'
       * getglobal calls find these names.
       */
      private static PyObject mainModule(PyFrame frame) {
         frame.setglobal("__file__", SOURCE_FILE);
         frame.setlocal("os", imp.importOne("os", frame));
         frame.setlocal("string", imp.importOne("string", frame));
         frame.setlocal("re", imp.importOne("re", frame));
         frame.setlocal("sys", imp.importOne("sys", frame));
         imp.importAll("javax.swing", frame);
         PyObject[] imported = imp.importFrom("com.lowagie.text", new String[] {"Document"}, frame);
         frame.setlocal("Document", imported[0]);
         imported = imp.importFrom("com.lowagie.text", new String[] {"Rectangle"}, frame);
         frame.setlocal("Rectangle", imported[0]);
         imported = imp.importFrom("com.lowagie.text.pdf", new String[] {"PdfWriter"}, frame);
         frame.setlocal("PdfWriter", imported[0]);
         imported = imp.importFrom("com.lowagie.text.pdf", new String[] {"PdfReader"}, frame);
         frame.setlocal("PdfReader", imported[0]);
         imported = imp.importFrom("com.lowagie.text.pdf", new String[] {"PdfName"}, frame);
         frame.setlocal("PdfName", imported[0]);
         imported = imp.importFrom("com.lowagie.text", new String[] {"Chunk"}, frame);
         frame.setlocal("Chunk", imported[0]);
         // Each class is made with no bases, and its body code supplies the method dictionary.
         frame.setlocal("book", Py.makeClass("book", new PyObject[] {}, bookClassCode, null));
         frame.setlocal("perfectbound", Py.makeClass("perfectbound", new PyObject[] {}, perfectboundClassCode, null));
         frame.setlocal("booklet", Py.makeClass("booklet", new PyObject[] {}, bookletClassCode, null));
         frame.setlocal("signatures", Py.makeClass("signatures", new PyObject[] {}, signaturesClassCode, null));
         return Py.None;
      }

   }
   /**
    * Names the module 'book', then runs the module body with dict as both globals and locals, so
    * dict ends up holding the imports and the four classes.
    */
   public static void moduleDictInit(PyObject dict) {
      dict.__setitem__("__name__", new PyString("book"));
      Py.runCode(new _PyInner().getMain(), dict, dict);
   }

   
   /**
    * Puts 'book' in front of the command-line arguments as the program name and runs the module
    * body as the main program.
    */
   public static void main(String[] args) throws Exception {
      String[] newargs = new String[args.length+1];
      newargs[0] = "book";
      System.arraycopy(args, 0, newargs, 1, args.length);
      Py.runMain(new _PyInner(), newargs);
   }
   static Class bookInnerClass;
   /**
    * Loads a class by name. A missing class becomes a NoClassDefFoundError with the original
    * exception as its cause, and any throwable is passed on unchanged through rethrow.
    */
   static Class classForName(String className) {
      try {
         try {
            return Class.forName(className);
         }
         catch (ClassNotFoundException notFound) {
            // initCause returns Throwable, so this throw is caught by the outer catch and sent
            // through rethrow.
            throw new NoClassDefFoundError().initCause(notFound);
         }
      }
      catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The cast to T is unchecked and erased, so the original throwable is thrown as is, checked or
    * not, with no throws clause naming it. The RuntimeException return type only lets callers
    * write 'throw rethrow(...)'.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }


}
