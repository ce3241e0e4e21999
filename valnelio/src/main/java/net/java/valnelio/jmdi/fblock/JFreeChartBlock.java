package net.java.valnelio.jmdi.fblock;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.Log;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Draws the stored values of a measurement as a chart image.  The values
 * are read through the query "JFreeChartBlock.qids" of the report database
 * block "JFreeChartBlock.reportDb", on a connection of the block
 * "JFreeChartBlock.dbConMgr"; the query binds "mid", "start" and "stop" and
 * gives the time and the value of each row.
 */
public class JFreeChartBlock extends FunctionBlock {

    Log log = Log.getLogger("net.java.valnelio.jmdi.fblock.JFreeChartBlock");

    /** number of bars of a histogram */
    static final int HISTOGRAM_BINS = 20;

    private String dbConMgrName;
    private String reportDbName;
    private String qids;

    public void configure(ArgArray conf) throws Exception {
	super.configure(conf);
	dbConMgrName = conf.getString("JFreeChartBlock.dbConMgr", dbConMgrName);
	reportDbName = conf.getString("JFreeChartBlock.reportDb", reportDbName);
	qids = conf.getString("JFreeChartBlock.qids", qids);
    }

    /**
     * Draw the values of a measurement over time.
     * @param mid the measurement's database id.
     * @param start first time, in seconds since 1970.
     * @param stop last time, in seconds since 1970.
     * @return an image of width x height.
     */
    public BufferedImage drawMeasurements(long mid, String title,
	    String vLabel, String hLabel, int width, int height,
	    long start, long stop) throws Exception {
	TimeSeries series = new TimeSeries(title);
	Vector times = new Vector();
	double[] values = readValues(mid, start, stop, times);
	for (int i = 0; i < values.length; i++) {
	    Timestamp time = (Timestamp)times.elementAt(i);
	    series.addOrUpdate(new Millisecond(new Date(time.getTime())), values[i]);
	}
	JFreeChart chart = ChartFactory.createTimeSeriesChart(title, hLabel,
	    vLabel, new TimeSeriesCollection(series), false, false, false);
	// RGB rather than ARGB, so that the image can be written as JPEG.
	return chart.createBufferedImage(width, height, BufferedImage.TYPE_INT_RGB, null);
    }

    /**
     * Draw how often the values of a measurement occur.
     * @param mid the measurement's database id.
     * @param start first time, in seconds since 1970.
     * @param stop last time, in seconds since 1970.
     * @return an image of width x height.
     */
    public BufferedImage drawHistogram(long mid, String title,
	    String vLabel, String hLabel, int width, int height,
	    long start, long stop) throws Exception {
	double[] values = readValues(mid, start, stop, new Vector());
	HistogramDataset dataset = new HistogramDataset();
	// A histogram dataset takes no empty series: no values draw an empty chart.
	if (values.length > 0) {
	    dataset.addSeries(title, values, HISTOGRAM_BINS);
	}
	JFreeChart chart = ChartFactory.createHistogram(title, hLabel, vLabel,
	    dataset, PlotOrientation.VERTICAL, false, false, false);
	return chart.createBufferedImage(width, height, BufferedImage.TYPE_INT_RGB, null);
    }

    /**
     * Read the times and values of a measurement between start and stop.
     * @param times gets the Timestamp of each row.
     * @return the values of the rows.
     */
    private double[] readValues(long mid, long start, long stop, Vector times)
	    throws SQLException {
	NCAPBlock ncap = NCAPBlock.getNCAPBlock();
	DbConMgrBlock dbConMgr = (DbConMgrBlock)ncap.lookupObject(dbConMgrName);
	ReportDbAccess reportDb = (ReportDbAccess)ncap.lookupObject(reportDbName);
	ArgArray parms = new ArgArray();
	parms.put("mid", new Long(mid));
	parms.put("start", new Timestamp(start * 1000));
	parms.put("stop", new Timestamp(stop * 1000));

	Vector values = new Vector();
	Connection con = dbConMgr.getConnection();
	PreparedStatement ps = null;
	ResultSet rs = null;
	try {
	    ps = reportDb.getMapData(qids, parms, con, dbConMgr.getDatabaseTypeName());
	    rs = ps.executeQuery();
	    while (rs.next()) {
		times.addElement(rs.getTimestamp(1));
		values.addElement(new Double(rs.getDouble(2)));
	    }
	    rs.close();
	    rs = null;
	    ps.close();
	    ps = null;
	    dbConMgr.returnConnection(con);
	    con = null;
	} finally {
	    try {
		if (rs != null)
		    rs.close();
		if (ps != null)
		    ps.close();
	    } catch (SQLException ignore) {
	    }
	    // After a failure the connection is closed rather than returned.
	    if (con != null)
		dbConMgr.closeConnection(con);
	}
	log.log(3, "Read " + values.size() + " values of mid " + mid);
	double[] vals = new double[values.size()];
	for (int i = 0; i < vals.length; i++)
	    vals[i] = ((Double)values.elementAt(i)).doubleValue();
	return vals;
    }
}
