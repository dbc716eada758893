/*
 * Tests build an in-memory HSSF workbook one sheet at a time, then check it in one of two ways.
 * One way serialises the workbook into a DcmExcelToXml and calls a single create method. The other
 * writes the workbook to a temporary file and runs main with standard output and error captured.
 * Converter results are compared as compact XML of the datacenter's element children after
 * sortElements, so expected strings follow the order that sorting leaves. JUnit builds a new
 * instance for each test, so the workbook field starts empty each time. The last tests check
 * XmlHelper's truncation and child sorting on their own.
 */
package com.quasavio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Consumer;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tests of the command line and of each sheet's conversion, then of the rules they rest on. */
public class DcmExcelToXmlTest {

    /**
     * The order matters: convertsWorkbookToOneDocument searches for each sheet's banner starting
     * where the previous one was found, so main must emit the sheets in this order.
     */
    private static final String[] SHEETS = { "power-units", "subnetworks", "access-control-lists", "software",
        "switches", "load-balancers", "firewalls", "routers", "servers" };

    /**
     * Creates a fresh directory for each test and deletes it afterwards; the .xls files written
     * for main go there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * converter() and runMain() write a snapshot of this workbook, so every sheet must be added
     * before either is called.
     */
    private HSSFWorkbook workbook = new HSSFWorkbook();

    /**
     * Adds a sheet with the '|'-separated headers on the 4th row and the cells, row by row, from the
     * 5th. A Number becomes a numeric cell, a String a text cell, and null leaves the cell out.
     */
    private HSSFSheet sheet(String name, String headers, Object... cells) {
        // POI rejects a second sheet with the same name, which is why the interface test starts a
        // new workbook before adding another 'servers' sheet.
        HSSFSheet sheet = workbook.createSheet(name);
        // split takes a regular expression, so the bar is escaped; the header count becomes the
        // row width used to lay out the cells.
        String[] names = headers.split("\\|");
        // Row indexes are zero-based, so index 3 is the 4th row and data rows start at index 4.
        HSSFRow header = sheet.createRow(3);
        for (int c = 0; c < names.length; c++) {
            header.createCell(c).setCellValue(names[c]);
        }
        for (int i = 0; i < cells.length; i++) {
            // The cells are one flat list: index i goes to row 4 + i / width, column i % width.
            // With 4 headers, i = 9 lands in row index 6, column 1.
            HSSFRow row = sheet.getRow(4 + i / names.length);
            // createRow on an existing index would replace the row and lose the cells already set
            // in it, so the existing row is reused.
            if (row == null) {
                // The row is created before any cell is checked, so a run of nulls still leaves an
                // empty row in the sheet.
                row = sheet.createRow(4 + i / names.length);
            }
            // Every Number is stored as a double, which is why an integer 2 comes back as version
            // "2.0" in the software test.
            if (cells[i] instanceof Number) {
                row.createCell(i % names.length).setCellValue(((Number) cells[i]).doubleValue());
            } else if (cells[i] != null) {
                row.createCell(i % names.length).setCellValue((String) cells[i]);
            }
        }
        return sheet;
    }

    /**
     * Round-trips the workbook through bytes so the converter parses a real .xls stream, just as
     * it would from a file.
     */
    private DcmExcelToXml converter() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        workbook.write(bytes);
        return new DcmExcelToXml(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** The element children of the converter's datacenter, sorted as main sorts them. */
    private static String body(DcmExcelToXml converter) {
        // Sorts the converter's tree in place before it is read.
        converter.sortElements();
        StringBuilder xml = new StringBuilder();
        // getChildren returns a raw List, hence the raw Iterator and the cast. Only elements are
        // returned, so main's banner comments never appear here, and the datacenter tag itself is
        // left out.
        for (Iterator i = converter.topElement.getChildren().iterator(); i.hasNext();) {
            // A default XMLOutputter adds no indentation or line breaks, so expected strings are
            // compact, unlike main's output with its \r\n and two-space indent.
            xml.append(new XMLOutputter().outputString((Element) i.next()));
        }
        return xml.toString();
    }

    /** Runs the code and returns what it printed on standard output and standard error. */
    private static String[] capture(Runnable code) {
        // The originals are restored in finally, so a failing run does not leave later output
        // going into an abandoned buffer.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes));
        System.setErr(new PrintStream(errBytes));
        try {
            code.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Index 0 holds standard output and index 1 holds standard error; both are decoded with
        // the platform charset, which is enough for the ASCII the tests expect.
        return new String[] { new String(outBytes.toByteArray()), new String(errBytes.toByteArray()) };
    }

    private String[] runMain() throws IOException {
        // newFile fails if the name already exists, so runMain can be called only once per test.
        File file = folder.newFile("workbook.xls");
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        // The lambda passes the path as main's only argument.
        return capture(() -> DcmExcelToXml.main(new String[] { file.getPath() }));
    }

    @Test
    public void convertsWorkbookToOneDocument() throws IOException {
        for (String name : SHEETS) {
            // Every sheet gets the same single header, and only power-units gets a value. The
            // other sheets hold just a header and an empty row, so they yield only their banner.
            sheet(name, "Power Unit Name", name.equals("power-units") ? "pu1" : null);
        }
        String[] printed = runMain();
        String out = printed[0];

        // Empty error output shows that sheets lacking all their usual columns are not reported as
        // faults.
        assertEquals("", printed[1]);
        assertTrue(out.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"));
        assertTrue(out.contains("<!DOCTYPE datacenter SYSTEM \"../xml/xmlimport.dtd\" [\r\n"
            + "<!ENTITY devicemodels SYSTEM \"../xml/devicemodel.xml\">]>\r\n<datacenter>\r\n  &devicemodels;\r\n"));
        int at = 0;
        for (String name : SHEETS) {
            String comment = " Generated from worksheet '" + name + "'.";
            // replaceAll with "." turns every character into a space, so the blank lines framing
            // each banner match the comment line's length.
            String blank = comment.replaceAll(".", " ");
            // Searching from the last match forces the sheet order; the test requires a position
            // above zero because the prolog always comes first.
            at = out.indexOf("<!--" + blank + "-->\r\n  <!--" + comment + "-->\r\n  <!--" + blank + "-->", at);
            assertTrue(name, at > 0);
            if (name.equals("power-units")) {
                // The default switch fabric must follow the single power unit directly.
                at = out.indexOf("<power-unit name=\"pu1\" />\r\n  <switch-fabric name=\"Default Fabric\" />", at);
                assertTrue(at > 0);
            }
        }
        assertTrue(out.trim().endsWith("</datacenter>"));
    }

    @Test
    public void printsUsageForAnyOtherNumberOfArguments() {
        // Calls main with zero arguments.
        String[] printed = capture(() -> DcmExcelToXml.main(new String[0]));

        assertEquals("", printed[0]);
        // trim removes the line ending that follows the usage text.
        assertEquals("Usage: DcmExcelToXml workbook.xls", printed[1].trim());
    }

    @Test
    public void reportsUnreadableWorkbook() throws IOException {
        File file = folder.newFile("notes.xls");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // These bytes are not an .xls file, so reading the workbook fails before any sheet is
            // converted.
            out.write("not a workbook".getBytes());
        }
        String[] printed = capture(() -> DcmExcelToXml.main(new String[] { file.getPath() }));

        assertEquals("", printed[0]);
        assertTrue(printed[1].startsWith("unable to parse file '" + file.getPath() + "'"));
        // The message must also name an exception.
        assertTrue(printed[1].contains("Exception"));
    }

    @Test
    public void faultySheetKeepsEarlierRowsAndOtherSheets() throws IOException {
        // With a width of 3, the first data row holds the subnet and VLAN 7, and the second holds
        // only "abc" in the Vlan column. Row numbers in messages are 1-based, so zero-based index
        // 5 is "row 6".
        sheet("subnetworks", "IP Address|Netmask|Vlan", "10.0.0.0", "255.0.0.0", 7, null, null, "abc");
        sheet("servers", "Server Name", "srv1");
        String[] printed = runMain();

        // This workbook has no power-units sheet; the test expects that to be reported as row 1
        // while conversion goes on.
        assertTrue(printed[1].contains("error parsing sheet 'power-units', row 1"));
        assertTrue(printed[1].contains("error parsing sheet 'subnetworks', row 6"));
        assertTrue(printed[0].contains("<subnetwork ipaddress=\"10.0.0.0\" netmask=\"255.0.0.0\">\r\n"
            + "    <vlan vlan-number=\"7\" fabric=\"Default Fabric\" />"));
        // The routers sheet is also absent, yet its banner is still written.
        assertTrue(printed[0].contains("<!-- Generated from worksheet 'routers'.-->"));
        // The spare pool takes VLAN 7, recorded from the subnetworks row that was read before the
        // faulty one.
        assertTrue(printed[0].contains("<spare-pool name=\"Default Pool\" vlan=\"7\" os-type=\"UNKNOWN\" "
            + "fabric=\"Default Fabric\">\r\n    <server name=\"srv1\" />"));
    }

    @Test
    public void convertsPowerUnits() throws IOException {
        // The all-null middle row produces nothing; pu2, with no interface columns, gives a bare
        // power-unit; "Y" becomes managed="true".
        sheet("power-units", "Power Unit Name|Network Interface IP Address|Network Interface Name|Is Managed (Y/N)",
            "pu1", "10.0.0.5", "eth0", "Y",
            null, null, null, null,
            "pu2", null, null, null);
        DcmExcelToXml converter = converter();
        converter.createPowerUnits();

        assertEquals("<power-unit name=\"pu1\"><network-interface ipaddress=\"10.0.0.5\" name=\"eth0\" managed=\"true\" />"
            + "</power-unit><power-unit name=\"pu2\" />", body(converter));
    }

    @Test
    public void convertsSubnetworksAndRecordsVlans() throws IOException {
        // A row holding only a Vlan adds to net1. A row with an IP address but no name starts a
        // new subnetwork. A From address with no To address gives no blocked range, so only the
        // fourth row's range attaches to the second subnet.
        sheet("subnetworks", "Subnetwork Name|IP Address|Netmask|Vlan|From IP Address|To IP Address",
            "net1", "10.0.0.0", "255.255.255.0", 10, "10.0.0.1", "10.0.0.9",
            null, null, null, 20, null, null,
            null, "10.1.0.0", "255.255.0.0", null, "10.1.0.1", null,
            null, null, null, null, "10.1.0.20", "10.1.0.30");
        DcmExcelToXml converter = converter();
        converter.createSubnetworks();

        assertEquals("<subnetwork name=\"net1\" ipaddress=\"10.0.0.0\" netmask=\"255.255.255.0\">"
            + "<vlan vlan-number=\"10\" fabric=\"Default Fabric\" /><blocked-range from=\"10.0.0.1\" to=\"10.0.0.9\" />"
            + "<vlan vlan-number=\"20\" fabric=\"Default Fabric\" /></subnetwork>"
            + "<subnetwork ipaddress=\"10.1.0.0\" netmask=\"255.255.0.0\"><blocked-range from=\"10.1.0.20\" to=\"10.1.0.30\" />"
            + "</subnetwork>", body(converter));
        // The recorded VLANs are kept as integers in row order, for later use as the spare pool's
        // VLAN.
        assertEquals(Arrays.asList(10, 20), converter.vlanNumbers);
    }

    @Test
    public void convertsAccessControlLists() throws IOException {
        // The third row has Options but no Position and gives no rule; acl2 has no rules and comes
        // out empty.
        sheet("access-control-lists", "ACL Name|Position|Target|Protocol|Source Subnet|Destination Subnet|Options",
            "acl1", 1, "permit", "tcp", "10.0.0.0", "10.1.0.0", "log",
            null, 2, "deny", null, null, null, null,
            null, null, null, null, null, null, "alone",
            "acl2", null, null, null, null, null, null);
        DcmExcelToXml converter = converter();
        converter.createACLs();

        assertEquals("<acl name=\"acl1\"><rule position=\"1\" target=\"permit\" protocol=\"tcp\" source-subnet=\"10.0.0.0\""
            + " destination-subnet=\"10.1.0.0\" options=\"log\" /><rule position=\"2\" target=\"deny\" /></acl>"
            + "<acl name=\"acl2\" />", body(converter));
    }

    @Test
    public void convertsSoftware() throws IOException {
        // "Y" stays text, while the numeric version 2 is written as "2.0". Property p3 has no
        // value and is dropped, and the final row adds sw2 with no properties.
        sheet("software", "Software Name|Device Model|Software Version|Package Path|Install Path|Software Type"
            + "|Property Name|Property Value",
            "sw1", "Y", 2, "/pkg", "/opt", "APP", "p1", "v1",
            null, null, null, null, null, null, "p2", "v2",
            null, null, null, null, null, null, "p3", null,
            "sw2", null, null, null, null, null, null, null);
        DcmExcelToXml converter = converter();
        converter.createSoftware();

        assertEquals("<software name=\"sw1\" is-device-model=\"Y\" version=\"2.0\" package_path=\"/pkg\" install_path=\"/opt\""
            + " type=\"APP\"><property name=\"p1\" value=\"v1\" component=\"DEPLOYMENT_ENGINE\" />"
            + "<property name=\"p2\" value=\"v2\" component=\"DEPLOYMENT_ENGINE\" /></software><software name=\"sw2\" />",
            body(converter));
    }

    @Test
    public void convertsSwitches() throws IOException {
        // A cell of "y" gives managed or enabled "true", but "yes" gives managed "false". A
        // missing ACL Enabled cell gives "false", and ACL Type 2.9 is truncated to "2". sw2's port
        // has no Y/N cell and so no managed attribute.
        sheet("switches", "Switch Name|Port Number|Port Vlan|Port Is Managed (Y/N)|Network Interface IP Address"
            + "|Network Interface Name|Is Managed (Y/N)|Subnetwork|Gateway|ACL Ref Name|ACL Type|ACL Enabled (Y/N)"
            + "|Power Unit Ref|Power Unit Port|SNMP Community Read|SNMP Community Write|Telnet User Name"
            + "|Telnet Password|Enable Password",
            "sw1", 1, 10, "y", "10.0.0.2", "mgmt", "N", "10.1.0.0", "10.0.0.1", "acl1", 1, "y", "pu1", 3,
            "public", "private", "admin", "pw", "en",
            null, 2, 20, "yes", null, null, null, "10.2.0.0", null, "acl2", 2.9, null, null, null,
            null, null, null, null, null,
            "sw2", 1, 10, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null);
        DcmExcelToXml converter = converter();
        converter.createSwitches();

        assertEquals("<switch name=\"sw1\" fabric=\"Default Fabric\">"
            + "<network-interface ipaddress=\"10.0.0.2\" name=\"mgmt\" managed=\"false\">"
            + "<route subnetwork=\"10.1.0.0\" gateway=\"10.0.0.1\" /><acl-ref name=\"acl1\" type=\"1\" enabled=\"true\" />"
            + "<route subnetwork=\"10.2.0.0\" /><acl-ref name=\"acl2\" type=\"2\" enabled=\"false\" /></network-interface>"
            + "<switch-module><switch-port port-number=\"1\" vlan=\"10\" managed=\"true\" />"
            + "<switch-port port-number=\"2\" vlan=\"20\" managed=\"false\" /></switch-module>"
            + "<power-outlet power-unit=\"pu1\" outlet-number=\"3\" />"
            + "<property name=\"snmp.community.read\" value=\"public\" component=\"KANAHA\" />"
            + "<property name=\"snmp.community.write\" value=\"private\" component=\"KANAHA\" />"
            + "<property name=\"telnet.username\" value=\"admin\" component=\"KANAHA\" />"
            + "<property name=\"telnet.password\" value=\"pw\" component=\"KANAHA\" />"
            + "<property name=\"enable.password\" value=\"en\" component=\"KANAHA\" /></switch>"
            + "<switch name=\"sw2\" fabric=\"Default Fabric\"><switch-module><switch-port port-number=\"1\" vlan=\"10\" />"
            + "</switch-module></switch>", body(converter));
    }

    @Test
    public void convertsLoadBalancers() throws IOException {
        // lb2 has no type: it gets no element, and its interface row goes to lb1 instead. lb3 has
        // a type but no interface and comes out bare.
        sheet("load-balancers", "Load Balancer Name|Load Balancer Type|Network Interface IP Address|Subnetwork"
            + "|Power Unit Ref|Power Unit Port|SNMP Community Read|Enable Password",
            "lb1", "F5", "10.0.0.3", null, "pu1", 4, "public", "en",
            "lb2", null, "10.0.0.4", "10.9.0.0", null, null, null, null,
            "lb3", "F5", null, null, null, null, null, null);
        DcmExcelToXml converter = converter();
        converter.createLoadBalancers();

        assertEquals("<load-balancer name=\"lb1\" type=\"F5\"><network-interface ipaddress=\"10.0.0.3\" />"
            + "<power-outlet power-unit=\"pu1\" outlet-number=\"4\" />"
            + "<property name=\"snmp.community.read\" value=\"public\" component=\"KANAHA\" />"
            + "<property name=\"enable.password\" value=\"en\" component=\"KANAHA\" />"
            + "<network-interface ipaddress=\"10.0.0.4\"><route subnetwork=\"10.9.0.0\" /></network-interface>"
            + "</load-balancer><load-balancer name=\"lb3\" type=\"F5\" />", body(converter));
    }

    /** Firewalls and routers are written as switches; only their sheet and name column differ. */
    private void assertConvertedAsSwitch(String sheetName, String nameHeader, Consumer<DcmExcelToXml> create)
        throws IOException {
        // A single row holds the name, one property, one port and one interface.
        sheet(sheetName, nameHeader + "|Telnet User Name|Port Number|Port Vlan|Network Interface IP Address",
            "d1", "admin", 1, 10, "10.0.0.6");
        DcmExcelToXml converter = converter();
        create.accept(converter);

        assertEquals("<switch name=\"d1\" fabric=\"Default Fabric\"><network-interface ipaddress=\"10.0.0.6\" />"
            + "<switch-module><switch-port port-number=\"1\" vlan=\"10\" /></switch-module>"
            + "<property name=\"telnet.username\" value=\"admin\" component=\"KANAHA\" /></switch>", body(converter));
    }

    @Test
    public void convertsFirewallsAsSwitches() throws IOException {
        // The unbound method reference takes the converter as the Consumer's argument.
        assertConvertedAsSwitch("firewalls", "Firewall Name", DcmExcelToXml::createFirewalls);
    }

    @Test
    public void convertsRoutersAsSwitches() throws IOException {
        assertConvertedAsSwitch("routers", "Router Name", DcmExcelToXml::createRouters);
    }

    @Test
    public void convertsServersIntoSparePool() throws IOException {
        // The second row carries only Vlan 40, so the recorded VLANs are 30 and then 40.
        sheet("subnetworks", "IP Address|Netmask|Vlan", "10.0.0.0", "255.0.0.0", 30, null, null, 40);
        // srv1's second row names a switch, which opens a second NIC on port 6.7, truncated to 6.
        // srv2 has no switch, so it gets only its software association. The expected output lists
        // the association last, after the NICs, outlet and properties.
        sheet("servers", "Server Name|Software Name|Software State|Switch|Switch Port|MAC Address"
            + "|Network Interface IP Address|Network Interface Name|Power Unit Ref|Power Unit Port"
            + "|SNMP Community Read|Telnet Password",
            "srv1", "sw1", "installed", "sw1", 5, "00:11", "10.0.0.20", "eth0", "pu1", 6, "public", "pw",
            null, null, null, "sw1", 6.7, null, "10.0.0.21", null, null, null, null, null,
            "srv2", "sw1", "removed", null, null, null, null, null, null, null, null, null);
        DcmExcelToXml converter = converter();
        converter.createSubnetworks();
        converter.createServers();

        assertEquals("<subnetwork ipaddress=\"10.0.0.0\" netmask=\"255.0.0.0\"><vlan vlan-number=\"30\""
            + " fabric=\"Default Fabric\" /><vlan vlan-number=\"40\" fabric=\"Default Fabric\" /></subnetwork>"
            + "<spare-pool name=\"Default Pool\" vlan=\"30\" os-type=\"UNKNOWN\" fabric=\"Default Fabric\">"
            + "<server name=\"srv1\"><nic connected-to-switch=\"sw1\" connected-to-port=\"5\" macaddress=\"00:11\">"
            + "<network-interface ipaddress=\"10.0.0.20\" name=\"eth0\" /></nic>"
            + "<nic connected-to-switch=\"sw1\" connected-to-port=\"6\"><network-interface ipaddress=\"10.0.0.21\" /></nic>"
            + "<power-outlet power-unit=\"pu1\" outlet-number=\"6\" />"
            + "<property name=\"snmp.community.read\" value=\"public\" component=\"KANAHA\" />"
            + "<property name=\"telnet.password\" value=\"pw\" component=\"KANAHA\" />"
            + "<software-association software=\"sw1\" state=\"installed\" /></server>"
            + "<server name=\"srv2\"><software-association software=\"sw1\" state=\"removed\" /></server></spare-pool>",
            body(converter));
    }

    @Test
    public void sparePoolVlanDefaultsToOne() throws IOException {
        // The sheet has a header and no rows, and no subnetworks were converted, so no VLAN is
        // recorded.
        sheet("servers", "Server Name");
        DcmExcelToXml converter = converter();
        converter.createServers();

        assertEquals("<spare-pool name=\"Default Pool\" vlan=\"1\" os-type=\"UNKNOWN\" fabric=\"Default Fabric\" />",
            body(converter));
    }

    @Test
    public void onlyNumericAndTextCellsGiveValues() throws IOException {
        HSSFSheet sheet = sheet("power-units", "Power Unit Name|Network Interface IP Address|Network Interface Name"
            + "|Is Managed (Y/N)", "pu1", "10.0.0.5", null, null, "pu2", null, null, null);
        // The blank interface-name cell, the boolean Is Managed cell and, below, the formula cell
        // give no attributes. pu1 therefore gets only its IP address and pu2 stays bare.
        sheet.getRow(4).createCell(2);
        sheet.getRow(4).createCell(3).setCellValue(true);
        sheet.getRow(5).createCell(1).setCellFormula("1+1");
        DcmExcelToXml converter = converter();
        converter.createPowerUnits();

        assertEquals("<power-unit name=\"pu1\"><network-interface ipaddress=\"10.0.0.5\" /></power-unit>"
            + "<power-unit name=\"pu2\" />", body(converter));
    }

    @Test
    public void toIntStringTruncatesTowardZero() {
        // Truncation goes toward zero, so -1.5 gives "-1" rather than "-2", and null passes
        // through as null.
        assertEquals("2", XmlHelper.toIntString("2.7"));
        assertEquals("-1", XmlHelper.toIntString("-1.5"));
        assertEquals(null, XmlHelper.toIntString(null));
    }

    /** Routes need an interface of the current device or NIC; a new switch, balancer, NIC or server drops it. */
    @Test
    public void newDeviceNicOrServerDropsTheCurrentInterface() throws IOException {
        // sw2 has no interface, so the Subnetwork in zero-based row index 5 has nothing to attach
        // to; load balancers and servers repeat this pattern.
        sheet("switches", "Switch Name|Network Interface IP Address|Subnetwork",
            "sw1", "10.0.0.2", null, "sw2", null, "10.1.0.0");
        sheet("load-balancers", "Load Balancer Name|Load Balancer Type|Network Interface IP Address|Subnetwork",
            "lb1", "F5", "10.0.0.3", null, "lb2", "F5", null, "10.1.0.0");
        sheet("servers", "Server Name|Switch|Switch Port|Network Interface IP Address|Subnetwork",
            "srv1", "sw1", 1, "10.0.0.4", null, null, "sw1", 2, null, "10.1.0.0");
        DcmExcelToXml converter = converter();
        // The create methods report bad rows on standard error and carry on, so the output is
        // captured rather than an exception expected.
        String err = capture(() -> {
            converter.createSwitches();
            converter.createLoadBalancers();
            converter.createServers();
        })[1];

        assertTrue(err.contains("error parsing sheet 'switches', row 6"));
        assertTrue(err.contains("error parsing sheet 'load-balancers', row 6"));
        assertTrue(err.contains("error parsing sheet 'servers', row 6"));

        // A new workbook is needed because a second 'servers' sheet cannot be added to the first
        // one.
        workbook = new HSSFWorkbook();
        sheet("servers", "Server Name|Switch|Switch Port|Network Interface IP Address",
            "srv1", "sw1", 1, null, "srv2", null, null, "10.0.0.5");
        DcmExcelToXml second = converter();
        assertTrue(capture(second::createServers)[1].contains("error parsing sheet 'servers', row 6"));
    }

    @Test
    public void sortingOrdersListedChildrenAndDropsOthers() {
        // "x" is not in the order list and is removed. The two "b" elements keep their original
        // relative order after "a".
        Element parent = new Element("p");
        parent.addContent(new Element("b").setAttribute(new Attribute("n", "1")));
        parent.addContent(new Element("x"));
        parent.addContent(new Element("a"));
        parent.addContent(new Element("b").setAttribute(new Attribute("n", "2")));
        XmlHelper.sortFirstLevelChildren(parent, new String[] { "a", "b" });

        assertEquals("<p><a /><b n=\"1\" /><b n=\"2\" /></p>", new XMLOutputter().outputString(parent));
    }
}
