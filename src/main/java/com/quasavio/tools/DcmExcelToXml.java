/*
 * Converts an Excel workbook describing a data center into a JDOM XML document and prints it to
 * standard output. The constructor loads the workbook and builds a root datacenter element with a
 * DOCTYPE. Each create method then runs an anonymous ParseSheetTemplate over one named worksheet:
 * the template calls processRow once per data row with that row's cells keyed by header name, and
 * the new elements are added to the root or to an element returned by startOfSheet. Elements
 * appear in the output in the order the create methods are called. Subnetwork parsing records VLAN
 * numbers that server parsing later reads. Sorting and output must run last.
 */
package com.quasavio.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.jdom.Attribute;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.output.XMLOutputter;

public class DcmExcelToXml {
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n" +
                                               "5724-F75\n" +
                                               "(C) Copyright Example Vendor Ltd.  2003\n" +
                                               "All Rights Reserved\n" + 
                                               "US Government Users Restricted Rights -" +
                                               "Use, duplication or \n" + 
                                               "disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";

    /**
     * Opened once in the constructor and read by every create method; each one looks up its own
     * worksheet by name.
     */
    HSSFWorkbook workbook;
    /**
     * Root of the output; each create method appends its worksheet's elements here in call order,
     * after a comment block that parseSheet writes.
     */
    Element topElement;
    Document myDocument;
    /**
     * Integer VLAN numbers, filled in sheet order by createSubnetworks and read only by
     * createServers; subnetworks must therefore be parsed before servers.
     */
    ArrayList vlanNumbers = new ArrayList();
    
    /**
     * Expects exactly one argument, the workbook path. Any exception, including an unreadable file
     * thrown from the constructor, is reported here and produces no output.
     */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: DcmExcelToXml workbook.xls");
            return;
        }

        try {
            DcmExcelToXml excelToXml = new DcmExcelToXml(new FileInputStream(args[0]));
            excelToXml.createPowerUnits();
            excelToXml.createSwitchFabrics();
            // Must come before createServers so that vlanNumbers is filled when the spare pool is
            // built.
            excelToXml.createSubnetworks();
            excelToXml.createACLs();
            excelToXml.createSoftware();
            excelToXml.createSwitches();
            excelToXml.createLoadBalancers();
            excelToXml.createFirewalls();
            excelToXml.createRouters();
            excelToXml.createServers();
            // Runs after every sheet is parsed, so the device elements are reordered only once all
            // their children exist.
            excelToXml.sortElements();
            excelToXml.output();
        } catch (Exception e) {
            System.err.println("unable to parse file '" + args[0] + "'");
            e.printStackTrace();
        }
    } // end main

    /**
     * The output refers to two external files through paths relative to the XML output, not to the
     * workbook: the DTD, and an entity that is declared in the internal subset.
     */
    DcmExcelToXml(InputStream excelInputFile) throws IOException
    {
        POIFSFileSystem fs = new POIFSFileSystem(excelInputFile);
        workbook = new HSSFWorkbook(fs);
        DocType docType = new DocType("datacenter", "../xml/xmlimport.dtd");
        
        String dtdSubset = "<!ENTITY devicemodels SYSTEM \"../xml/devicemodel.xml\">"; 
        
        docType.setInternalSubset(dtdSubset);
        topElement = new Element("datacenter");
        myDocument = new Document(topElement, docType);
        // Written as an entity reference rather than copied content, so a parser that reads the
        // output brings in the device models file at this point, before any worksheet data.
        topElement.addContent(new EntityRef("devicemodels"));
    }

    void output()
    {
        XMLOutputter outputter;
        try {
            // Indents two spaces per level, writes newlines and declares ISO-8859-1 as the
            // encoding. An IOException is only printed, so partial output may already have reached
            // stdout.
            outputter = new XMLOutputter("  ", true, "ISO-8859-1");
            outputter.output(myDocument, System.out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void sortElements()
    {
        recursiveSortElement(topElement);
    }

    /**
     * Sequence of child element names that sortFirstLevelChildren imposes on each switch element;
     * serverElementOrder plays the same role for servers.
     */
    private static final String[] switchElementOrder = { "network-interface", 
                                                        "switch-module",
                                                        "firewall",
                                                        "use-workflow",
                                                        "power-outlet",
                                                        "property" };
    private static final String[] serverElementOrder = { "network-interface", 
                                                         "nic",
                                                         "firewall",
                                                         "power-outlet",
                                                         "property",
                                                         "software-association" };

    /**
     * Recurses depth-first through the JDOM element children before sorting the current element,
     * so nested elements are ordered before their parents. Only elements named switch or server
     * are reordered.
     */
    void recursiveSortElement(Element element)
    {
        Collection children = element.getChildren();
        Iterator iter = children.iterator();

        while (iter.hasNext()) {
            Element child = (Element) iter.next();
            recursiveSortElement(child);
        }

        if (element.getName().equals("switch")) {
            // puts the child elements into the order
            XmlHelper.sortFirstLevelChildren(element, switchElementOrder);
        } else if (element.getName().equals("server")) {
            XmlHelper.sortFirstLevelChildren(element, serverElementOrder);                    
        }
    }

    /**
     * The name Default Fabric must stay identical to the fabric attribute written on VLAN and
     * spare-pool elements, because those attributes refer to this fabric by name.
     */
    void createSwitchFabrics()
    {
        Element switchFabric = new Element("switch-fabric");
        switchFabric.setAttribute(new Attribute("name", "Default Fabric"));
        
        topElement.addContent(switchFabric);
    }

    void createPowerUnits()
    {
        new ParseSheetTemplate() {

            private Element currentPowerUnit = null;
            private XmlHelper xmlHelper = new XmlHelper();

            public void processRow(Element parent, Properties tcRow)
            {
                // Rows without a power unit name are skipped entirely, so this sheet has no
                // continuation rows, unlike the switch or server sheets.
                if (tcRow.getProperty("Power Unit Name") == null) {
                    return;
                }
                // get information for this power unit
                currentPowerUnit = new Element("power-unit");
                parent.addContent(currentPowerUnit);

                // add the name as an attribute
                String name = tcRow.getProperty("Power Unit Name");
                currentPowerUnit.setAttribute(new Attribute("name", name));
                
                // Interface data comes from the same row as the name, so each power unit takes its
                // network interface only from its own row.
                xmlHelper.createNetworkInterface(currentPowerUnit, tcRow);
            }
        }.parseSheet(topElement, workbook, "power-units");
    }

    /**
     * A row that has both IP address and netmask starts a new subnetwork. VLAN and blocked-range
     * cells attach to the most recently started subnetwork, so a later row with only a blocked
     * range adds another range to the subnetwork above it.
     */
    void createSubnetworks()
    {
        new ParseSheetTemplate() {
            private Element currentSubnetwork = null;
        
            public void processRow(Element parent, 
                                                     Properties tcRow)
            {
                // get information for this subnetwork
                String name = tcRow.getProperty("Subnetwork Name");
                String ipAddress = tcRow.getProperty("IP Address");
                String netMask   = tcRow.getProperty("Netmask");
                
                // The name is optional and is written only when present; the address and netmask
                // are both required to create the element.
                if (ipAddress != null && netMask != null) {
                    currentSubnetwork = new Element("subnetwork");
                    parent.addContent(currentSubnetwork);
            
                    // add the name, ipaddress, and netmask as an attributes
                    XmlHelper.optionalAttribute(currentSubnetwork, "name", name);
                    currentSubnetwork.setAttribute(new Attribute("ipaddress", ipAddress));
                    currentSubnetwork.setAttribute(new Attribute("netmask", netMask));
                }

                // add Vlan information
                String vlan = tcRow.getProperty("Vlan");
                if (vlan != null) {
                    Element vlanElement = new Element("vlan");
                    // Numeric cells arrive from readRow as text such as 100.0, so the value goes
                    // through toIntString before new Integer, which accepts only an integer
                    // string. A NumberFormatException here stops the rest of this sheet through
                    // parseSheet's catch.
                    vlan = XmlHelper.toIntString(vlan);
                    vlanNumbers.add(new Integer(vlan));
                    vlanElement.setAttribute(new Attribute("vlan-number", vlan));
                    vlanElement.setAttribute(new Attribute("fabric", "Default Fabric"));
                    currentSubnetwork.addContent(vlanElement);
                }

                // add Blocked Address information
                String blockedRangeFrom = tcRow.getProperty("From IP Address");
                String blockedRangeTo   = tcRow.getProperty("To IP Address");
                // A blocked range needs both ends; a row with only one of them adds nothing.
                if (blockedRangeFrom != null && blockedRangeTo != null) {
                    Element blockedRangeElement = new Element("blocked-range");
                    blockedRangeElement.setAttribute(new Attribute("from", blockedRangeFrom));
                    blockedRangeElement.setAttribute(new Attribute("to", blockedRangeTo));
                    currentSubnetwork.addContent(blockedRangeElement);
                }
            }
        }.parseSheet(topElement, workbook, "subnetworks");
    } // end createSubnetworks

    void createACLs()
    {
        new ParseSheetTemplate() {
            private XmlHelper xmlHelper = new XmlHelper();
            public void processRow(Element parent, Properties tcRow)
            {
                xmlHelper.createACL(parent, tcRow);
            }
        }.parseSheet(topElement, workbook, "access-control-lists");
    }

    void createSoftware()
    {
        new ParseSheetTemplate() {
            private XmlHelper xmlHelper = new XmlHelper();
            public void processRow(Element parent, Properties tcRow)
            {
                xmlHelper.createSoftware(parent, tcRow);
            }
        }.parseSheet(topElement, workbook, "software");
    }

    /**
     * Each row passes its name to createSwitch, then adds module, interface, outlet, SNMP and
     * telnet data to whatever getCurrentSwitch returns. The firewall and router sheets run the
     * same sequence with only a different name column and sheet name.
     */
    void createSwitches()
    {
        new ParseSheetTemplate() {
            private XmlHelper xmlHelper = new XmlHelper();

            public void processRow(Element parent, 
                                                     Properties tcRow)
            {
                String name = tcRow.getProperty("Switch Name");
                xmlHelper.createSwitch(parent, name, tcRow);
                xmlHelper.createSwitchModule(xmlHelper.getCurrentSwitch(), tcRow);
                xmlHelper.createNetworkInterface(xmlHelper.getCurrentSwitch(), tcRow);
                xmlHelper.createPowerOutlet(xmlHelper.getCurrentSwitch(), tcRow);
                xmlHelper.createSnmpProperties(xmlHelper.getCurrentSwitch(), tcRow);
                xmlHelper.createTelnetProperties(xmlHelper.getCurrentSwitch(), tcRow);
            }
        }.parseSheet(topElement, workbook, "switches");
    }

    void createFirewalls()
    {
        new ParseSheetTemplate() {
            private XmlHelper xmlHelper = new XmlHelper();

            public void processRow(Element parent, Properties tcRow)
            {
                String name = tcRow.getProperty("Firewall Name");
                xmlHelper.createSwitch(parent, name, tcRow);
                xmlHelper.createSwitchModule(xmlHelper.getCurrentSwitch(), tcRow);
                xmlHelper.createNetworkInterface(xmlHelper.getCurrentSwitch(), tcRow);
                xmlHelper.createPowerOutlet(xmlHelper.getCurrentSwitch(), tcRow);
                xmlHelper.createSnmpProperties(xmlHelper.getCurrentSwitch(), tcRow);
                xmlHelper.createTelnetProperties(xmlHelper.getCurrentSwitch(), tcRow);
            }
        }.parseSheet(topElement, workbook, "firewalls");
    }

    /**
     * A new load balancer starts only when both name and type are present. Otherwise the row
     * continues the current one and adds interfaces, outlets and properties to it.
     */
    void createLoadBalancers()
    {
        new ParseSheetTemplate() {
            private XmlHelper xmlHelper = new XmlHelper();
        
            public void processRow(Element parent, Properties tcRow)
            {
                String name = tcRow.getProperty("Load Balancer Name");
                String type = tcRow.getProperty("Load Balancer Type");

                if (name != null && type != null) {
                    Element currentLoadBalancer = new Element("load-balancer");
                    currentLoadBalancer.setAttribute(new Attribute("name", name));
                    currentLoadBalancer.setAttribute(new Attribute("type", type));
                    parent.addContent(currentLoadBalancer);
                    xmlHelper.setCurrentLoadBalancer(currentLoadBalancer);
                    // Clearing the current interface keeps data from the next rows off the
                    // previous load balancer's last interface.
                    xmlHelper.setCurrentNetworkInterface(null);
                }
                xmlHelper.createNetworkInterface(xmlHelper.getCurrentLoadBalancer(), tcRow);
                xmlHelper.createPowerOutlet(xmlHelper.getCurrentLoadBalancer(), tcRow);
                xmlHelper.createSnmpProperties(xmlHelper.getCurrentLoadBalancer(), tcRow);
                xmlHelper.createTelnetProperties(xmlHelper.getCurrentLoadBalancer(), tcRow);
            }
        }.parseSheet(topElement, workbook, "load-balancers");
    }

    void createRouters()
    {
        new ParseSheetTemplate() {
            private XmlHelper xmlHelper = new XmlHelper();

            public void processRow(Element parent, Properties tcRow)
            {
                String name = tcRow.getProperty("Router Name");
                xmlHelper.createSwitch(parent, name, tcRow);
                xmlHelper.createSwitchModule(xmlHelper.getCurrentSwitch(), tcRow);
                xmlHelper.createNetworkInterface(xmlHelper.getCurrentSwitch(), tcRow);
                xmlHelper.createPowerOutlet(xmlHelper.getCurrentSwitch(), tcRow);
                xmlHelper.createSnmpProperties(xmlHelper.getCurrentSwitch(), tcRow);
                xmlHelper.createTelnetProperties(xmlHelper.getCurrentSwitch(), tcRow);
            }
        }.parseSheet(topElement, workbook, "routers");
    }

    /**
     * Servers are not placed under the root. startOfSheet inserts a spare pool and returns it, and
     * parseSheet then passes it as the parent of every server row.
     */
    void createServers() {
        new ParseSheetTemplate() {
            private XmlHelper xmlHelper = new XmlHelper();

            public Element startOfSheet(Element parent, HSSFSheet sheet, String sheetName)
            {
                // Uses the first VLAN recorded from the subnetworks sheet, or 1 if none was
                // recorded. For example, if the Vlan cells were 100 then 200, the pool gets vlan
                // 100.
                Integer vlanNumber = new Integer(1);
                if (vlanNumbers.size() > 0) {
                    vlanNumber = (Integer) vlanNumbers.get(0);
                }
                Element sparePool = new Element("spare-pool");
                sparePool.setAttribute(new Attribute("name", "Default Pool"));
                sparePool.setAttribute(new Attribute("vlan", vlanNumber.toString()));
                sparePool.setAttribute(new Attribute("os-type", "UNKNOWN"));
                sparePool.setAttribute(new Attribute("fabric", "Default Fabric"));
                parent.addContent(sparePool);
                return sparePool;
            }

            
            public void processRow(Element parent, Properties tcRow)
            {
                String name = tcRow.getProperty("Server Name");
                // A row without a server name is a continuation row: its NIC, interface, outlet
                // and software cells attach to the server started above.
                if (name != null) {
                    Element currentServer = new Element("server");
                    currentServer.setAttribute(new Attribute("name", name));
                    parent.addContent(currentServer);
                    xmlHelper.setCurrentServer(currentServer);
                    // Both are reset so the first NIC and interface rows of this server cannot
                    // attach to the previous server's NIC.
                    xmlHelper.setCurrentNIC(null);
                    xmlHelper.setCurrentNetworkInterface(null);
                }
                // The NIC is handled before the interface because the interface is attached to the
                // current NIC, not directly to the server.
                xmlHelper.createNIC(xmlHelper.getCurrentServer(), tcRow);
                xmlHelper.createNetworkInterface(xmlHelper.getCurrentNIC(), tcRow);
                xmlHelper.createPowerOutlet(xmlHelper.getCurrentServer(), tcRow);
                xmlHelper.createSoftwareAssociation(xmlHelper.getCurrentServer(), tcRow);
                xmlHelper.createSnmpProperties(xmlHelper.getCurrentServer(), tcRow);
                xmlHelper.createTelnetProperties(xmlHelper.getCurrentServer(), tcRow);
            }
        }.parseSheet(topElement, workbook, "servers");
    }

} // end DcmExcelToXml
