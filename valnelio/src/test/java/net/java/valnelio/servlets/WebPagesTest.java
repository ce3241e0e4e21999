/*
 * Serves the web pages through an embedded Jetty, wiring SessionSetupFilter and the servlets of
 * web.xml with their init parameters and URL patterns. Start1451Servlet and the Struts servlets
 * are left out. startServer first boots the shipped NCAP on a new database, adds an admin user
 * with one probe, and publishes three measurements so the pages have data. The static fields carry
 * the server, its base URL, the measurement URL and its database id to every test. Tests fetch
 * pages through open and page and check the returned HTML, XML, CSV or images. Two Struts actions
 * run directly on proxy requests. Tests that alter the shared database restore it in finally
 * blocks.
 */
package net.java.valnelio.servlets;

import static net.java.valnelio.jmdi.fblock.TestNcap.aa;
import static net.java.valnelio.jmdi.fblock.TestNcap.get;
import static net.java.valnelio.jmdi.fblock.TestNcap.query;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.servlet.DispatcherType;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.valnelio.common.meas.Measurement;
import net.java.valnelio.common.meas.collection.Record;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.Float64;
import net.java.valnelio.common.type.TimeRepresentation;
import net.java.valnelio.common.type.ValnelioId;
import net.java.valnelio.common.util.ArgXmlConverter;
import net.java.valnelio.jmdi.fblock.DbConMgrBlock;
import net.java.valnelio.jmdi.fblock.MeasInfoBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;
import net.java.valnelio.jmdi.fblock.ProbeBlock;
import net.java.valnelio.jmdi.fblock.TestNcap;
import net.java.valnelio.jmdi.fblock.UserBlock;
import net.java.valnelio.jmdi.service.CommFabric;
import net.java.valnelio.struts.actions.MeasSummaryAction;
import net.java.valnelio.struts.actions.ValnelioTilesForward;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The pages, served by Jetty with the servlets, init parameters and paths of
 * web.xml, on the shipped configuration with measurements that a probe published.
 */
public class WebPagesTest {

    /**
     * Set once in startServer and shared by all tests.
     */
    static Server server;
    static String base;
    static String measUrl;
    /**
     * The id MeasInfoBlock gave to measUrl, used as the mid parameter in page URLs.
     */
    static long mid;

    /** Shows what SessionSetupFilter set. */
    public static class SessionServlet extends HttpServlet {
        /**
         * Prints the session attributes that SessionSetupFilter sets, plus the "page" request
         * attribute, so sessionSetup can match them as text.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            HttpSession s = req.getSession();
            resp.getWriter().print(s.getAttribute("ncapBlk") + " " + s.getAttribute("userBlk") + " "
                + s.getAttribute("blocks") + " uid=" + s.getAttribute("uid") + " " + s.getAttribute("userName")
                + " " + s.getAttribute("isAdmin") + " page=" + req.getAttribute("page"));
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        TestNcap.start();
        UserBlock users = (UserBlock)get("User");
        // The admin user is in the admin security group, so the session check expects isAdmin
        // true.
        users.addUser("admin", "pw", aa(UserBlock.SECURITY_GROUP, UserBlock.ADMIN_ROLE));
        long uid = users.getUserId("admin");
        // The user's registration code goes before '@' in the probe URL, which ties the probe and
        // its measurements to admin.
        String probe = "valnelio://" + users.getUserRegCode(uid) + "@probe1";
        ((ProbeBlock)get("ProbeBlock")).insert(uid, ProbeBlock.getProbeNameFromUrl(probe));
        measUrl = probe + "/m/thermo?ch=1";
        // Three samples taken one second apart. Sample i has value "2" + i + ".5", so 20.5 is the
        // newest and 22.5, at now minus two seconds, is the oldest.
        for (int i = 0; i < 3; i++) {
            Measurement m = new Measurement();
            m.put("id", new ValnelioId(measUrl));
            m.put("mid", "demo:1:1700000000");
            m.put("value", Float64.getInstance("2" + i + ".5"));
            m.put("timestamp", new TimeRepresentation(System.currentTimeMillis() - 1000 * i));
            m.put("description", "Air temperature");
            Record r = new Record();
            r.put("temp", m);
            // Published on the "measurements" topic, where the configured store blocks pick the
            // samples up and write them to the database.
            CommFabric.getCommFabric().publish("measurements", r);
        }
        // Looked up after publishing because storing the samples is what creates the measurement's
        // row.
        mid = ((MeasInfoBlock)get("MeasInfoBlock")).getIdByName(measUrl);

        // Port 0 takes any free port; the actual port is read back once the server has started.
        server = new Server(0);
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.setContextPath("/");
        // the filter and the servlets as web.xml declares them (Start1451Servlet and Struts are tested below)
        Element webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File("src/main/webapp/WEB-INF/web.xml")).getDocumentElement();
        // The filter runs on every request, so each page sees the session it sets up.
        ctx.addFilter(SessionSetupFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        HashMap holders = new HashMap();
        NodeList servlets = webXml.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            Element s = (Element)servlets.item(i);
            String cls = text(s, "servlet-class");
            // Skips entries with no servlet-class, as well as the startup and Struts servlets.
            if (cls == null || cls.endsWith("Start1451Servlet") || cls.startsWith("org.apache.struts"))
                continue;
            // asSubclass throws if a listed class is not an HttpServlet.
            ServletHolder h = new ServletHolder(Class.forName(cls).asSubclass(HttpServlet.class));
            NodeList parms = s.getElementsByTagName("init-param");
            for (int j = 0; j < parms.getLength(); j++)
                h.setInitParameter(text((Element)parms.item(j), "param-name"), text((Element)parms.item(j), "param-value"));
            // Keyed by servlet-name so the mapping loop below can find each holder.
            holders.put(text(s, "servlet-name"), h);
        }
        NodeList maps = webXml.getElementsByTagName("servlet-mapping");
        for (int i = 0; i < maps.getLength(); i++) {
            ServletHolder h = (ServletHolder)holders.get(text((Element)maps.item(i), "servlet-name"));
            // Mappings whose servlet was skipped have no holder and are not added.
            if (h != null)
                ctx.addServlet(h, text((Element)maps.item(i), "url-pattern"));
        }
        ctx.addServlet(SessionServlet.class, "/session");
        server.setHandler(ctx);
        server.start();
        base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        // Returns the trimmed text of the first descendant with that tag, or null when there is
        // none.
        return (l.getLength() == 0) ? null : l.item(0).getTextContent().trim();
    }

    static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection)new URL(base + path).openConnection();
        // Redirects are not followed, so tests see the status code the servlet sent.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    static String page(String path) throws IOException {
        HttpURLConnection c = open(path);
        // Fails unless the status is 200; the path is the assertion message.
        assertEquals(200, c.getResponseCode(), path);
        InputStream in = c.getInputStream();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        return body;
    }

    static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    void sessionSetup() throws Exception {
        String s = page("/session");
        // The session must hold the NCAP and user blocks, a blocks map containing User, uid 1 with
        // name admin and isAdmin true, and the request path as "page".
        assertTrue(s.matches(".*BasicNCAPBlock.* .*UserBlock.* \\{.*User=.* uid=1 admin true page=/session"), s);
    }

    @Test
    void restServlet() throws Exception {
        // The rest servlet calls the named operation on the named object and returns the result as
        // XML. GetAll's first element maps each user name to its id.
        String users = page("/rest?object=User&method=GetAll");
        Vector v = (Vector)ArgXmlConverter.decodeFromXml(users.getBytes(), 0, users.length());
        assertEquals(Long.valueOf(1), ((ArgArray)v.get(0)).get("admin"));
        String names = page("/rest?object=NCAP&method=GetNetworkVisibleServerObjects");
        ArgArray res = (ArgArray)ArgXmlConverter.decodeFromXml(names.getBytes(), 0, names.length());
        assertTrue(res.getVector("result").contains("MeasStoreBlock"));
        // Queues a client message for a remote NCAP. GetMessages with that NCAP's base URL as p0
        // returns it with its Dest id.
        CommFabric.getCommFabric().sendMessage(CommFabric.createClientMessage(
            new ValnelioId("valnelio://remote/i"), "GetMetaData", aa("arg1", "x"), null, null));
        String msgs = page("/rest?object=MessageQueueBlock&method=GetMessages&p0=" + enc("valnelio://remote/"));
        v = (Vector)ArgXmlConverter.decodeFromXml(msgs.getBytes(), 0, msgs.length());
        assertEquals(new ValnelioId("valnelio://remote/i"), ((ArgArray)v.get(0)).get("Dest"));
        // With no method the body is empty. An unknown object gives a null result. An unknown
        // operation gives status 500.
        assertEquals("", page("/rest?object=User"));
        assertTrue(page("/rest?object=Nothing&method=GetAll").contains("<arg>null</arg>"));
        assertEquals(500, open("/rest?object=User&method=NoSuchOp").getResponseCode());
    }

    @Test
    void objectRegistry() throws Exception {
        // The registry start page links to its object list.
        assertTrue(page("/registry").contains("/registry?mode=objects"));
        assertTrue(page("/registry?mode=objects").contains("mode=id&name=MeasStoreBlock"));
        // The subscribers view lists the "measurements" topic that the store blocks subscribe to.
        assertTrue(page("/registry?mode=subscribers").contains("<td>measurements</td>"));
        String details = page("/registry?mode=id&name=User");
        assertTrue(details.contains("ObjectName = User") && details.contains("/rest?object=User&method=GetAll"), details);
        assertTrue(page("/registry?mode=servers").contains("<a href=\"/registry?mode=id&name=MeasStoreBlock\">MeasStoreBlock</a>"));
        HttpURLConnection c = open("/registry");
        c.setDoOutput(true);
        // A posted form runs GetAll on User with one String argument; the resulting map appears as
        // name=id.
        c.getOutputStream().write("Object=User&OpID=GetAll&name1=arg&type1=String&value1=x".getBytes());
        String rows = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(rows.contains("admin=1"), rows);
    }

    @Test
    void genericStore() throws Exception {
        // The store page offers ProbeConfig among the blocks to pick.
        assertTrue(page("/store").contains("value='ProbeConfig'"));
        String s = "/store?blk=ProbeConfig&cmd=";
        assertTrue(page(s + "view").contains("name='add'"));
        assertTrue(page(s + "add&newName=cfg1&newPid=0").contains("Insert successful"));
        // Adding the same name again is reported as a duplicate.
        assertTrue(page(s + "add&newName=cfg1&newPid=0").contains("Insert failed, duplicate name"));
        // A non-numeric parent id makes the insert fail, and the name appears HTML-escaped in the
        // message.
        assertTrue(page(s + "add&newName=" + enc("a<b") + "&newPid=x").contains("<h2>Insert of a&lt;b failed.</h2>"));
        long id = ((Number)query("select id from probeconfig where name = 'cfg1'")).longValue();
        String row = s + "view&id=" + id;
        // An update sends the old name and parent id together with the new ones.
        assertTrue(page(row + "&update=1&oldName=cfg1&newName=cfg2&oldPid=0&newPid=5").contains("Update Successful."));
        assertEquals(5L, ((Number)query("select pid from probeconfig where name = 'cfg2'")).longValue());
        assertTrue(page(s + "attrs&id=" + id + "&update=1&name=color&value=red").contains("value='red'"));
        assertTrue(page(s + "attrs&id=" + id + "&update=1&name=color&value=blue").contains("value='blue'"));
        // After deletion the attribute no longer shows.
        assertFalse(page(s + "attrs&id=" + id + "&delete=1&name=color").contains("value='blue'"));
        String xml = "<argArray><arg name=\"displayName\">Probe one</arg></argArray>";
        assertTrue(page(row + "&props=1&propXml=" + enc(xml)).contains("Update of properties successful."));
        // Malformed XML is refused with a message; the check below shows the earlier properties
        // are kept.
        assertTrue(page(row + "&props=1&propXml=" + enc("<argArray><arg>")).contains("invalid XML"));
        assertEquals(aa("displayName", "Probe one"), ((net.java.valnelio.jmdi.fblock.GaasPubBlock)get("ProbeConfig")).getArgArray(id));
        assertTrue(page(row + "&delete=1").contains("Delete Successful."));
        assertNull(query("select id from probeconfig where name = 'cfg2'"));
    }

    @Test
    void dbSetup() throws Exception {
        // The file list offers the schema file.
        assertTrue(page("/dbsetup/def").contains("<option>valnelio.sql</option>"));
        assertTrue(page("/dbsetup/view?action=View&fileName=valnelio.sql").contains("CREATE TABLE measdata"));
        String typed = page("/dbsetup/view?action=View&fileName=" + enc("it's.sql") + "&sql=" + enc("select 'a&b' from probe;"));
        // Input is echoed HTML-escaped: an apostrophe becomes &#39; and & becomes &amp;.
        assertTrue(typed.contains("value='it&#39;s.sql'") && typed.contains("select &#39;a&amp;b&#39; from probe;"), typed);
        String missing = page("/dbsetup/def?action=Execute&fileName=" + enc("x&y.sql"));
        // A missing file name appears only in its escaped form.
        assertTrue(missing.contains("Processing file x&amp;y.sql") && !missing.contains("x&y"), missing);
        // Execute of the file on an empty database creates the tables
        DbConMgrBlock db = (DbConMgrBlock)get("DbConMgr");
        // The current database URL is kept so the finally block can switch back to it.
        String url = db.getConnection().getMetaData().getURL();
        db.destroy();
        // Points DbConMgr at an empty in-memory database so that executing the schema file has
        // tables to create.
        db.configure(aa("DbConMgrBlock.url", "jdbc:hsqldb:mem:dbSetupTest", "DbConMgrBlock.user", "SA"));
        try {
            String out = page("/dbsetup/def?action=Execute&fileName=valnelio.sql");
            assertFalse(out.contains("Exception"), out);
            // The measdata table now exists and is empty.
            assertEquals(0L, ((Number)query("select count(*) from measdata")).longValue());
            String sql = enc("select name from probe;");
            // Save writes into ../etc/sql, so the finally block removes the file whatever the
            // assertions find.
            File saved = new File("../etc/sql/web&test.sql");
            try {
                assertTrue(page("/dbsetup/view?action=Save&fileName=" + enc("web&test.sql") + "&sql=" + sql).contains("select name from probe;"));
                assertTrue(saved.isFile());
                assertTrue(page("/dbsetup/def").contains("<option>web&amp;test.sql</option>"));
            } finally {
                saved.delete();
            }
            // Execute with SQL text runs it directly; the following select shows the inserted row
            // as a table cell.
            page("/dbsetup/view?action=Execute&sql=" + enc("insert into probe (name) values ('p9');"));
            assertTrue(page("/dbsetup/view?action=Execute&sql=" + sql).contains("<td>p9</td>"));
        } finally {
            // Reconnects to the original database so later tests see their data.
            db.destroy();
            db.configure(aa("DbConMgrBlock.url", url, "DbConMgrBlock.user", "SA"));
        }
    }

    @Test
    void listRegisteredMeasurements() throws Exception {
        String s = page("/listRegisteredMeasurements");
        // Each row shows the owner's name and the measurement URL, followed by summary, chart and
        // map links keyed by mid.
        assertTrue(s.contains("<td>admin</td><td>" + measUrl + "<br>"), s);
        assertTrue(s.contains("viewMeasSummary?measurement=" + mid) && s.contains("jchartform?measurement=" + mid)
            && s.contains("mapForm?mapBlock=measMap&mid=" + mid), s);
    }

    @Test
    void mqStatus() throws Exception {
        // One pub message to topic1 with one argument, and one client message to Blk carrying
        // GetMetaData and two arguments.
        CommFabric.getCommFabric().sendMessage(CommFabric.createClientMessage(
            new ValnelioId("valnelio://other/p/topic1"), null, aa("a", "1"), null, null));
        CommFabric.getCommFabric().sendMessage(CommFabric.createClientMessage(
            new ValnelioId("valnelio://other/i/Blk"), "GetMetaData", aa("a", "1", "b", "2"), null, null));
        String s = page("/mqstatus");
        // Each queued message is a row with its kind, target name, operation id ("---" for a pub)
        // and argument count.
        assertTrue(s.contains("<td>Pub</td>\n<td>topic1</td>\n<td>---</td>\n<td>1</td>"), s);
        assertTrue(s.contains("<td>Client</td>\n<td>Blk</td>\n<td>" + CommFabric.getOpId("GetMetaData") + "</td>\n<td>2</td>"), s);
    }

    @Test
    void charts() throws Exception {
        for (String type : new String[] {"graph", "histogram"}) {
            // Both chart types must come back as JPEG images of the requested width and height.
            HttpURLConnection c = open("/jchart?mid=" + mid + "&time=3600&x=300&y=200&type=" + type);
            assertEquals("image/jpeg", c.getContentType());
            BufferedImage img = ImageIO.read(c.getInputStream());
            assertEquals(300, img.getWidth());
            assertEquals(200, img.getHeight());
        }
        // An unknown measurement id gives status 403.
        assertEquals(403, open("/jchart?mid=999&time=3600").getResponseCode());
    }

    @Test
    void csvExport() throws Exception {
        String csv = page("/csv?csv=&mid=" + mid);
        String[] lines = csv.split("\r?\n");
        // The header holds the quoted column names.
        assertEquals("\"NAME\",\"TIME\",\"VALUE\"", lines[0]);
        // The header plus three sample rows. The first data row is the oldest sample, 22.5, so
        // rows run in time order.
        assertEquals(4, lines.length);
        assertTrue(lines[1].startsWith(measUrl + ",") && lines[1].endsWith(",22.5"), lines[1]);
        // With no filter the output is the same, because only one measurement exists.
        assertEquals(4, page("/csv").split("\r?\n").length);
        // An unknown report block gives status 400.
        assertEquals(400, open("/csv?reportDbBlock=Nothing").getResponseCode());
        // a value holding a comma and quotes is quoted
        query("update meas set name = 'probe \"a,b\"' where id = " + mid);
        try {
            assertTrue(page("/csv?csv=&mid=" + mid).contains("\n\"probe \"\"a,b\"\"\","));
        } finally {
            // Restores the measurement's name so other tests still find measUrl.
            query("update meas set name = '" + measUrl + "' where id = " + mid);
        }
    }

    @Test
    void viewThreads() throws Exception {
        long id = Thread.currentThread().getId();
        String s = page("/threads");
        // The thread table lists each thread's name and id. A stack trace is shown only for the
        // thread named by viewStack.
        assertTrue(s.contains("<td>" + Thread.currentThread().getName() + "</td><td>" + id + "</td>"), s);
        assertFalse(s.contains("WebPagesTest.viewThreads"));
        // An empty btLength must still give status 200.
        page("/threads?doChecks=true&btLength=");
        assertTrue(page("/threads?doChecks=true&viewStack=" + id).contains("WebPagesTest.viewThreads"));
    }

    /** A request whose attributes and session attributes are kept in one map. */
    static HttpServletRequest request(HashMap attrs) {
        // The session and the request share one map. Attributes an action sets on the request can
        // be read back, and session lookups answer from the same entries. Every other call returns
        // null.
        ClassLoader cl = WebPagesTest.class.getClassLoader();
        HttpSession sess = (HttpSession)Proxy.newProxyInstance(cl, new Class[] {HttpSession.class},
            (p, m, a) -> "getAttribute".equals(m.getName()) ? attrs.get(a[0]) : null);
        return (HttpServletRequest)Proxy.newProxyInstance(cl, new Class[] {HttpServletRequest.class},
            (p, m, a) -> {
                if ("getSession".equals(m.getName()))
                    return sess;
                if ("setAttribute".equals(m.getName()))
                    attrs.put(a[0], a[1]);
                return "getAttribute".equals(m.getName()) ? attrs.get(a[0]) : null;
            });
    }

    @Test
    void measSummaryAction() throws Exception {
        ActionMapping mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("success", "/measSummary.jsp", false));
        mapping.addForwardConfig(new ActionForward("exception", "/error.jsp", false));
        HashMap attrs = new HashMap();
        // The form and response are null. The action fills in the counts and forwards to
        // "success".
        assertEquals("/measSummary.jsp", new MeasSummaryAction().execute(mapping, null, request(attrs), null).getPath());
        // One probe, one measurement channel and the three published samples.
        assertEquals(1L, attrs.get("numProbes"));
        assertEquals(1L, attrs.get("numMeasChannels"));
        assertEquals(3L, attrs.get("numMeasSamples"));
        assertNotNull(attrs.get("dateTime"));
        // a failing count
        query("alter table measdata rename to measdata_x");
        try {
            assertEquals("/error.jsp", new MeasSummaryAction().execute(mapping, null, request(new HashMap()), null).getPath());
        } finally {
            query("alter table measdata_x rename to measdata");
        }
    }

    @Test
    void tilesForward() throws Exception {
        ActionMapping mapping = new ActionMapping();
        mapping.setPath("/chartPage");
        // The parameter is "layout,body". The forward goes to the first path, and the second is
        // set as the "body" request attribute.
        mapping.setParameter("/layout.jsp,/jchartform.jsp");
        HashMap attrs = new HashMap();
        assertEquals("/layout.jsp", new ValnelioTilesForward().execute(mapping, null, request(attrs), null).getPath());
        assertEquals("/jchartform.jsp", attrs.get("body"));
    }
}
