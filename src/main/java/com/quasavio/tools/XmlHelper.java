/*
 * Builds JDOM XML elements from spreadsheet-style rows, each held in a Properties object keyed by
 * column heading. Each create method reads a few columns from one row. When its required columns
 * are present, it appends a new child element to the given parent, and optional columns become
 * attributes only if they are present. The instance remembers the last switch, switch module, NIC,
 * network interface, ACL and software element it created, so later rows with only sub-data attach
 * to them. For that reason a row that creates a parent element must be processed before the rows
 * that fill it.
 */
package com.quasavio.tools;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.jdom.Attribute;
import org.jdom.Element;

class XmlHelper {

    public final static String IBM_COPYRIGHT =
        "Licensed Materials - Property of Example\n" +
        "5724-F75\n" +
        "(C) Copyright Example Corp.  2003\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights -"
        + "Use, duplication or \n"
        + "disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    /**
     * Shared cursor state between calls: each field holds the element that later rows attach to.
     * createSwitch and createNIC reset some of these fields to null, which starts a new grouping.
     */
    private Element currentAcl            = null;
    private Element currentLoadBalancer   = null;
    private Element currentNetworkInterface = null;
    private Element currentNIC            = null;
    private Element currentServer         = null;
    private Element currentSoftware       = null;
    private Element currentSwitch         = null;
    private Element currentSwitchModule   = null;

    /**
     * Central null filter: every optional* helper funnels through here, so an absent column simply
     * produces no attribute rather than an empty one.
     */
    public static void optionalAttribute(Element target, String attributeName,
        String value) {
        if (value == null) {
            return;
        }
        
        target.setAttribute( new Attribute(attributeName, value) );
    }

    /**
     * Converts the value through toIntString before adding it, so a cell such as "8.0" is written
     * as "8". A null value still adds nothing.
     */
    public static void optionalIntAttribute(Element target,
        String attributeName, String value) {

        optionalAttribute( target, attributeName, toIntString( value ) );
    }

    /**
     * Maps a Y/N cell to an XML boolean. "Y" or "y" gives "true", and any other present value,
     * such as "N" or "Yes", gives "false". A missing value adds no attribute.
     */
    public static void optionalBooleanAttribute(Element target,
        String attributeName, String value) {
        String text = null;
        if (value != null) {
            if (value.equalsIgnoreCase("Y")) {
                text = "true";
            }
            else {
                text = "false";
            }
        }
        optionalAttribute( target, attributeName, text );
    }

    /**
     * Spreadsheet numbers often arrive as decimal text, so the value is parsed as a double and
     * narrowed to int. Null passes through as null, and text that is not a number throws
     * NumberFormatException.
     */
    public static String toIntString(String dValue) {
        if (dValue == null) {
            return null;
        }

        // The cast truncates toward zero: "2.7" becomes 2, "-2.7" becomes -2, and "1e3" becomes
        // 1000. Values beyond the int range saturate at Integer.MAX_VALUE or Integer.MIN_VALUE.
        int iValue = (int) Double.parseDouble(dValue);
        return Integer.toString(iValue);
    }
    
    /**
     * Produces a detached property element with all three attributes set. The caller decides where
     * to add it.
     */
    public static Element createProperty(String name, String value,
        String component) {

        Element propertyElement = new Element("property");
        propertyElement.setAttribute( new Attribute("name", name ) );
        propertyElement.setAttribute( new Attribute("value", value ) );
        propertyElement.setAttribute( new Attribute("component", 
                                                    component ) );
        return propertyElement;
    }
    
    /**
     * Adds up to two properties, read community then write community, each only if its column is
     * present in the row.
     */
    public void createSnmpProperties(Element parent, Properties tcRow) {
        
        createKanahaProperties(parent, tcRow, 
            "snmp.community.read", "SNMP Community Read");

        createKanahaProperties(parent, tcRow, 
            "snmp.community.write", "SNMP Community Write");
    }
    
    /**
     * Adds up to three credential properties in a fixed order, skipping any column the row lacks.
     */
    public void createTelnetProperties(Element parent, Properties tcRow) {
        
        createKanahaProperties(parent, tcRow, 
            "telnet.username", "Telnet User Name");

        createKanahaProperties(parent, tcRow, 
            "telnet.password", "Telnet Password");

        createKanahaProperties(parent, tcRow, 
            "enable.password", "Enable Password");
    }

    /**
     * Looks up one column by its heading and, when it has a value, appends a property under the
     * internal propertyName, tagged with component "KANAHA".
     */
    public void createKanahaProperties( Element parent, Properties tcRow,
        String propertyName, String excelColumnName ) {

        String value = tcRow.getProperty( excelColumnName );
        if ( value != null ) {
            parent.addContent( 
                createProperty( propertyName, value, "KANAHA") 
            );
        }
    }

    /**
     * A null name adds nothing and leaves all state unchanged. Otherwise the new switch becomes
     * current, and the current interface and switch module are cleared. This makes the next port
     * row open a fresh switch-module under this switch instead of extending the previous switch's
     * module.
     */
    public void createSwitch(Element parent, String name, Properties tcRow) {
        if (name != null) {
            Element currentSwitch = new Element("switch");
            currentSwitch.setAttribute(new Attribute("name", name));
            currentSwitch.setAttribute(new Attribute("fabric", 
                "Default Fabric"));

            parent.addContent(currentSwitch);
            setCurrentSwitch(currentSwitch);
            setCurrentNetworkInterface(null);
            setCurrentSwitchModule(null);
        }
    }

    /**
     * Both the port number and the VLAN are required. Consecutive port rows share one
     * switch-module element, which is created lazily on the first port and reused until
     * createSwitch clears it.
     */
    public void createSwitchModule(Element parent, Properties tcRow) {
        String portNumber = tcRow.getProperty("Port Number");
        String portVlan = tcRow.getProperty("Port Vlan");
        String isManaged = tcRow.getProperty("Port Is Managed (Y/N)");

        if ((portNumber != null) && (portVlan != null)) {
            Element switchModule = getCurrentSwitchModule();

            // The module is added to the parent passed on this first call only. Later ports go
            // into the remembered module regardless of which parent they pass.
            if (switchModule == null) {
                switchModule = new Element("switch-module");
                setCurrentSwitchModule(switchModule);
                parent.addContent(switchModule);
            }

            Element switchPort = new Element("switch-port");

            optionalIntAttribute( switchPort, "port-number", portNumber );
            optionalIntAttribute( switchPort, "vlan", portVlan );
            optionalBooleanAttribute( switchPort, "managed", isManaged );

            switchModule.addContent(switchPort);
        }
    }

    /**
     * The outlet is written only when both the unit reference and the port are present. The port
     * number is normalised to an integer, for example "3.0" becomes "3".
     */
    public void createPowerOutlet(Element parent, Properties tcRow) {
        String powerUnit = tcRow.getProperty("Power Unit Ref");
        String outletNumber = tcRow.getProperty("Power Unit Port");

        if ((powerUnit != null) && (outletNumber != null)) {
            Element powerOutlet = new Element("power-outlet");

            powerOutlet.setAttribute(new Attribute("power-unit", powerUnit));
            optionalIntAttribute( powerOutlet, "outlet-number", outletNumber );

            parent.addContent(powerOutlet);
        }
    }

    /**
     * A NIC needs both the switch name and the switch port, while the MAC address is optional. The
     * new NIC becomes current and the current network interface is cleared, so route and ACL rows
     * cannot attach to an interface from an earlier NIC.
     */
    public void createNIC(Element parent, Properties tcRow) {
        String switchName = tcRow.getProperty("Switch");
        String portNumber = tcRow.getProperty("Switch Port");
        String macAddress = tcRow.getProperty("MAC Address");

        if ((switchName != null) && (portNumber != null)) {
            Element nic = new Element("nic");

            nic.setAttribute(new Attribute("connected-to-switch", switchName));
            // The port is converted directly with toIntString, for example "12.0" becomes "12".
            nic.setAttribute(new Attribute("connected-to-port",
                    toIntString(portNumber)));

            optionalAttribute( nic, "macaddress", macAddress );

            setCurrentNIC(nic);
            setCurrentNetworkInterface(null);
            parent.addContent(nic);
        }
    }

    /**
     * One row may carry up to three things: a new interface, a route and an ACL reference. Route
     * and ACL reference rows attach to the current interface, so they require an interface to have
     * been created since the last createNIC or createSwitch call.
     */
    public void createNetworkInterface(Element parent, Properties tcRow) {

        String ipAddress, routingSubnet, routingGateway;
        String name, isManaged, aclRef, aclType, isEnabled;
        
        ipAddress = tcRow.getProperty("Network Interface IP Address");
        name = tcRow.getProperty("Network Interface Name");
        isManaged = tcRow.getProperty("Is Managed (Y/N)");
        if (ipAddress != null) {
            Element networkInterface = new Element("network-interface");

            networkInterface.setAttribute(new Attribute("ipaddress", ipAddress));

            optionalAttribute( networkInterface, "name", name );
            optionalBooleanAttribute( networkInterface, "managed", isManaged );

            setCurrentNetworkInterface(networkInterface);
            parent.addContent(networkInterface);
        }

        routingSubnet = tcRow.getProperty("Subnetwork");
        routingGateway = tcRow.getProperty("Gateway");
        // Either column alone is enough to create a route; the missing one is simply omitted.
        if ((routingSubnet != null) || (routingGateway != null)) {
            Element routeElement = new Element("route");

            optionalAttribute( routeElement, "subnetwork", routingSubnet );
            optionalAttribute( routeElement, "gateway", routingGateway );

            // Attaches to the interface from this row if one was created above, otherwise to the
            // interface from an earlier row.
            getCurrentNetworkInterface().addContent(routeElement);
        }

        aclRef = tcRow.getProperty("ACL Ref Name");
        aclType = tcRow.getProperty("ACL Type");
        isEnabled = tcRow.getProperty("ACL Enabled (Y/N)");
        // Both the ACL name and the ACL type are required. The enabled flag is always written, and
        // it defaults to "false" when the column is missing or not Y.
        if ((aclRef != null) && (aclType != null)) {
            Element aclRefElement = new Element("acl-ref");
            aclRefElement.setAttribute(new Attribute("name", aclRef));
            aclRefElement.setAttribute(new Attribute("type", 
                toIntString( aclType )));
            if( isEnabled != null && isEnabled.equalsIgnoreCase("Y") ) {
                aclRefElement.setAttribute(new Attribute("enabled", "true"));
            }
            else {
                aclRefElement.setAttribute(new Attribute("enabled", "false"));
            }

            getCurrentNetworkInterface().addContent(aclRefElement);
        }
    }

    /**
     * A row with an ACL name starts a new ACL and makes it current. Rule columns on the same row
     * or on later rows add rules to the current ACL, so the first rule row requires an ACL to
     * exist already.
     */
    public void createACL(Element parent, Properties tcRow) {

        String aclName, position, target, protocol, source,
               dest, options;

        aclName = tcRow.getProperty("ACL Name");
        if ( aclName != null) {
            Element currentAcl = new Element("acl");
            currentAcl.setAttribute(new Attribute("name", aclName));
            setCurrentAcl(currentAcl);        
            parent.addContent(currentAcl);
        }
                
        position = tcRow.getProperty("Position");
        target = tcRow.getProperty("Target");
        protocol = tcRow.getProperty("Protocol");
        source = tcRow.getProperty("Source Subnet");
        dest = tcRow.getProperty("Destination Subnet");
        options = tcRow.getProperty("Options");
        
        // The Options column alone does not trigger a rule; it is only copied when at least one of
        // the other rule columns is present.
        if ((position != null) || (target != null) || (protocol != null) ||
            (source != null) || (dest != null)) {
            Element rule = new Element("rule");

            optionalIntAttribute( rule, "position", position );
            optionalAttribute( rule, "target", target );
            optionalAttribute( rule, "protocol", protocol );
            optionalAttribute( rule, "source-subnet", source );
            optionalAttribute( rule, "destination-subnet", dest );
            optionalAttribute( rule, "options", options );

            // Rules are appended in row order. The position attribute records the declared order
            // but does not reorder the elements.
            getCurrentAcl().addContent(rule);
        }
    }

    /**
     * Follows the same pattern as createACL. A software name starts a new current software element
     * with its optional attributes. Property name and value pairs on this row or on later rows are
     * added under the current software, tagged with the "DEPLOYMENT_ENGINE" component.
     */
    public void createSoftware(Element parent, Properties tcRow) {

        Element currentSoftware = null;

        String softwareName, deviceModel, version, packagePath, 
               installPath, type;
        String propertyName, value;

        softwareName = tcRow.getProperty("Software Name");
        deviceModel = tcRow.getProperty("Device Model");
        version = tcRow.getProperty("Software Version");
        packagePath = tcRow.getProperty("Package Path");
        installPath = tcRow.getProperty("Install Path");
        type = tcRow.getProperty("Software Type");

        if (softwareName != null) {
            currentSoftware = new Element("software");
            currentSoftware.setAttribute(new Attribute("name", softwareName));
            setCurrentSoftware(currentSoftware);
            parent.addContent(currentSoftware);

            optionalAttribute( currentSoftware, "is-device-model", 
                deviceModel );
            optionalAttribute( currentSoftware, "version", version );
            optionalAttribute( currentSoftware, "package_path", packagePath );
            optionalAttribute( currentSoftware, "install_path", installPath );
            optionalAttribute( currentSoftware, "type", type );
        }

        // The element is re-read from the field so a properties-only row reaches the software
        // created by an earlier row.
        currentSoftware = getCurrentSoftware();
        propertyName = tcRow.getProperty("Property Name");
        value = tcRow.getProperty("Property Value");
        if ((propertyName != null) && ( value != null)) {
            currentSoftware.addContent( 
                createProperty( propertyName, value, 
                                "DEPLOYMENT_ENGINE" )
            );
        }
    }

    /**
     * Both columns are required here, so the state attribute, although added through
     * optionalAttribute, is always present on the association that is written.
     */
    public void createSoftwareAssociation(Element parent, Properties tcRow) {

        String softwareName = tcRow.getProperty("Software Name");
        String softwareState = tcRow.getProperty("Software State");

        if ((softwareName != null) && (softwareState != null)) {
            Element softwareAssociation = new Element("software-association");
            softwareAssociation.setAttribute(new Attribute("software", 
                softwareName));
            optionalAttribute( softwareAssociation, "state", softwareState );

            parent.addContent(softwareAssociation);
        }
    }
    
    /**
     * Modifies a JDOM element by sorting all of its direct children
     * according to the specified ordering of their element names.
     */
    public static void sortFirstLevelChildren(
        Element parent, String[] orderedElementNames ) {
        
        // The clone keeps the original children available for lookup after the parent is emptied
        // on the next line.
        Element copyOfParent = (Element)parent.clone();

        // Child elements not named in orderedElementNames are therefore dropped. For example, with
        // the order {"nic", "software"}, the children software, route, nic, nic become nic, nic,
        // software.
        parent.removeChildren();

        for(int i=0; i < orderedElementNames.length; i++) {
            // get current element name
            String currentName = orderedElementNames[i];
            
            // find all children with this name
            // might be none, one or many
            Collection children = copyOfParent.getChildren(currentName);

            // Children that share a name keep their relative order. A name listed twice in
            // orderedElementNames adds its children twice.
            Iterator iter = children.iterator();
            while( iter.hasNext() ) {
                Element child = (Element)iter.next();

                // add copy of child element into parent
                parent.addContent( (Element)child.clone() );
            }
        }
        
    }

    public Element getCurrentAcl() {
        return currentAcl;
    }

    public Element getCurrentNetworkInterface() {
        return currentNetworkInterface;
    }

    public Element getCurrentSwitch() {
        return currentSwitch;
    }

    public void setCurrentAcl(Element currentAcl) {
        this.currentAcl = currentAcl;
    }

    public void setCurrentNetworkInterface(Element currentNetworkInterface) {
        this.currentNetworkInterface = currentNetworkInterface;
    }

    public void setCurrentSwitch(Element currentSwitch) {
        this.currentSwitch = currentSwitch;
    }

    public Element getCurrentLoadBalancer() {
        return currentLoadBalancer;
    }

    public void setCurrentLoadBalancer(Element currentLoadBalancer) {
        this.currentLoadBalancer = currentLoadBalancer;
    }

    public Element getCurrentNIC() {
        return currentNIC;
    }

    public Element getCurrentServer() {
        return currentServer;
    }

    public void setCurrentNIC(Element currentNIC) {
        this.currentNIC = currentNIC;
    }

    public void setCurrentServer(Element currentServer) {
        this.currentServer = currentServer;
    }

    public Element getCurrentSwitchModule() {
        return currentSwitchModule;
    }

    public void setCurrentSwitchModule(Element currentSwitchModule) {
        this.currentSwitchModule = currentSwitchModule;
    }

    public Element getCurrentSoftware() {
        return currentSoftware;
    }

    public void setCurrentSoftware(Element currentSoftware) {
        this.currentSoftware = currentSoftware;
    }
}
