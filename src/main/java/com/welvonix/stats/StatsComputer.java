/*
 * Computes per-barcode statistics for a sequencing experiment and writes them as CSV, JSON and
 * HTML reports with charts, histogram pages and heatmap images. The constructor picks an output
 * directory and attaches a barcode well mask to each read group. initDataStructures then creates
 * one StatResult per read group and stat type, held in a flat list and in two maps keyed by group
 * and by type. computeKeypassAndEnrichmentForReadGroups fills per-group counts from BfMask flags,
 * and processBamFile feeds each aligned record to every result whose group mask contains its well
 * before finalising all results. The compute*Output methods read those results back; the testing
 * flag loosens several read-count filters and switches the script library path in generated HTML,
 * and main shows the full call order.
 */
package com.welvonix.stats;

import com.welvonix.expmodel.ExperimentContext;
import com.welvonix.expmodel.ReadGroup;
import com.welvonix.rawdataaccess.wells.BfMask;
import com.welvonix.rawdataaccess.wells.BfMaskFlag;
import com.welvonix.rawdataaccess.wells.BitMask;
import com.welvonix.rawdataaccess.wells.Separator;
import com.welvonix.sequenceloading.SequenceLoader;
import com.welvonix.utils.ErrorHandler;
import com.welvonix.utils.StringTools;
import com.welvonix.utils.io.FileTools;
import com.welvonix.utils.io.FileUtils;
import com.welvonix.utils.stats.HistoStatistics;
import com.welvonix.utils.stats.StatPoint;
import com.welvonix.utils.stats.XYStats;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

import org.welvonix.seq.Coord;
import org.welvonix.seq.Read;
import org.welvonix.seq.alignment.Alignment;
import org.welvonix.seq.sam.SamUtils;
import org.welvonix.seq.sam.WellToSamIndex;

/**
 * This class computes stats results and writes the HTML, CSV and JSON output files
 */
public final class StatsComputer {

    /**
     * Template names loaded with getResourceAsStream, so they resolve relative to this class's
     * package on the classpath; the page generators fill their ${...} placeholders with
     * StringTools.replace.
     */
    static final String CHART_HEADER_FILE = "chart_header.txt",
            TABLE_HEADER_FILE = "table_header.txt",
            CHART_BODY_FILE = "chart_body.txt";
    /**
     * Read-count threshold shared by the filters. With 0, the `total < MIN_READCOUNT` checks skip
     * nothing for non-negative counts, while the `<= MIN_READCOUNT` check in initReadGroups marks
     * groups with no reads as not good.
     */
    static final int MIN_READCOUNT = 0;
    private String output_dir, pluginout_dir;
    private ExperimentContext exp;
    private SequenceLoader loader;
    private ArrayList<StatType> types;
    private boolean testing;
    /**
     * Last message passed to err(String); processBamFile returns it, so a message recorded by an
     * earlier step is also returned there.
     */
    private String msg;
    private Separator separator;
    /**
     * The same StatResult objects are held three ways: results in creation order for the BAM pass
     * and finalisation, resultmap per read group for table and CSV rows, and typemap per stat type
     * for charts, min/max and JSON. initDataStructures fills all three together.
     */
    private ArrayList<StatResult> results;
    private HashMap<ReadGroup, ArrayList<StatResult>> resultmap;
    private HashMap<StatType, ArrayList<StatResult>> typemap;
    private AbstractStatsManager manager;

    /**
     * Order matters: manager must be resolved before types are read from it, and getOutputDir sets
     * pluginout_dir, which every output method uses. initReadGroups runs here while testing is
     * still false, so a later setTesting does not change which groups got a mask or lost good-set
     * status. A null manager is replaced by a DefaultStatsManager.
     */
    public StatsComputer(ExperimentContext exp, AbstractStatsManager manager) {
        this.exp = exp;
        if (manager == null) {
            manager = new DefaultStatsManager(exp);
        }
        this.separator = new Separator(exp);
        this.manager = manager;
        // The loader supplies the BAM file path, its status message and the SamUtils that
        // processBamFile uses.
        this.loader = SequenceLoader.getSequenceLoader(exp,  true, false);
        this.results = new ArrayList<StatResult>();
        this.types = manager.getStatTypes();
        this.resultmap = new HashMap<ReadGroup, ArrayList<StatResult>>();
        this.typemap = new HashMap<StatType, ArrayList<StatResult>>();
        this.output_dir = getOutputDir();
        initReadGroups();
    }

    public StatsComputer(ExperimentContext exp) {
        this(exp, null);
    }

    /**
     * Fills one heatmap block. It scans a blockwidth by blockwidth square starting at (startc,
     * startr), clipped to the chip edges, counting wells, BEAD, KEYPASS and LIVE flags and
     * whatever type.countFlag reports, then stores one percentage in every data cell the square
     * covers. Cells are addressed as c / GRID and r / GRID, so with blockwidth equal to GRID the
     * square maps to a single cell; e.g. GRID 50, startc 100 and cols 120 scan columns 100 to 119
     * and write data[2][...].
     */
    protected void computeValueForOneGridPoint(final int GRID, int blockwidth, int startc, int cols, int startr, int rows, BitMask barcodemask, BfMask bfmask, SimpleStats type, double[][] data) {
        int total = 0;
        int flagged = 0;
        int beads = 0;
        int key = 0;
        int live = 0;

        for (int i = 0; i < blockwidth; i++) {
            int c = startc + i;
            if (c < cols) {
                for (int j = 0; j < blockwidth; j++) {
                    int r = startr + j;
                    if (r < rows) {
                        total++;
                        if (BfMaskFlag.BEAD.isBitSet(bfmask.getMaskAt(c, r))) {
                            beads++;
                        }
                        if (BfMaskFlag.KEYPASS.isBitSet(bfmask.getMaskAt(c, r))) {
                            key++;
                        }
                        if (BfMaskFlag.LIVE.isBitSet(bfmask.getMaskAt(c, r))) {
                            live++;
                        }
                        flagged += type.countFlag(barcodemask, bfmask, c, r);
                    }
                }
            }
        }
        // computePercentage receives all counts and chooses its own denominator; its result is
        // scaled by 100 here, so 0.25 becomes 25.0.
        double percent = 100.0 * type.computePercentage(flagged, total, beads, key, live);

        // Second pass over the same clipped square; it runs only after all counts are known, so
        // each covered cell gets the block's final value.
        for (int i = 0; i < blockwidth; i++) {
            int c = startc + i;
            if (c < cols) {
                for (int j = 0; j < blockwidth; j++) {
                    int r = startr + j;
                    if (r < rows) {
                        data[c / GRID][r / GRID] = percent;
                    }
                }
            }
        }
    }

    /**
     * Computes the output directory
     * @return output directory
     */
    protected String getOutputDir() {
        // get directory for output files
        String dir = exp.getPluginDir();
        // Fallback chain: plugin dir, then cache dir, then results directory, then the working
        // directory "."; a candidate is kept only if it is non-empty, exists and is writable. The
        // cache dir replaces the plugin dir only when it is set, and a cache dir failing the same
        // test falls through to the next check.
        if (dir == null || dir.length() < 1 || !FileUtils.exists(dir) || !FileUtils.canWrite(dir)) {
            if (exp.getCacheDir() != null) {
                dir = exp.getCacheDir();
            }
        }
        if (dir == null || dir.length() < 1 || !FileUtils.exists(dir) || !FileUtils.canWrite(dir)) {
            dir = exp.getResultsDirectory();
        }

        if (dir == null || dir.length() < 1 || !FileUtils.exists(dir) || !FileUtils.canWrite(dir)) {
            dir = ".";
        }

        // pluginout_dir must end with a separator because the output methods append bare file
        // names to it.
        dir = FileTools.addSlashOrBackslash(dir);
        pluginout_dir = dir;

        // Charts and histograms go into html/ below the plugin output directory; mkdirs creates
        // missing parents and its result is not checked.
        dir += "html/";
        File d = new File(dir);
        if (!d.exists()) {
            d.mkdirs();
        }
        return dir;
    }

    /**
     * Attaches a barcode mask to each read group that lacks one, built from the experiment's
     * barcode mask for the group's name and index. A group with no preset read count takes the
     * mask's well total as its count, and outside testing a group whose count is still 0 is marked
     * as not in the good set. Groups that already carry a mask are left untouched.
     */
    public void initReadGroups() {
        p("===== Init read groups");
        BfMask barcodemask = exp.getBarcodeMask();
        p("Got " + exp.getDatasets().getNrReadGroups() + " read groups");
        p("Barcodemask: " + exp.getBarcodeBfMaskFile());
        p("BfMask: " + exp.getBfMaskFile());
        for (ReadGroup rg : exp.getDatasets().getReadGroups()) {
            if (rg.getBarcodemask() == null) {
                BitMask mask = barcodemask.createMaskForCode(rg.getName(), rg.getIndex());
                int total = mask.getTotal();
                if (total < MIN_READCOUNT && !testing) {
                    continue;
                }
                rg.setBarcodemask(mask);
                if (rg.getReadCount() == 0) {
                    rg.setReadCount(total);
                }
                if (!testing && (rg.getReadCount() == 0 || rg.getReadCount() <= MIN_READCOUNT)) {
                    rg.setGoodSet(false);
                }
            }
        }
    }

    /**
     * Creates one StatResult per read group and stat type and registers it in results, resultmap
     * and typemap. It reads each group's barcode mask, so it relies on initReadGroups having set
     * one. Within each group's list the results follow the order of types, which keeps CSV and
     * HTML cells under their matching header columns. Each call adds a further set of results.
     */
    public void initDataStructures() {

        p("Got " + exp.getDatasets().getNrReadGroups() + " read groups");
        for (ReadGroup rg : exp.getDatasets().getReadGroups()) {
            BitMask mask = rg.getBarcodemask();
            int total = mask.getTotal();

            // check read count if testing is off
            if (total < MIN_READCOUNT && !testing) {
                continue;
            }

            ArrayList<StatResult> statlist = getStatResult(rg);

            for (int i = 0; i < types.size(); i++) {
                StatType type = types.get(i);
                StatResult stat = new StatResult(type, rg);
                results.add(stat);
                ArrayList<StatResult> typestatlist = getStatResult(type);
                typestatlist.add(stat);
                statlist.add(stat);
            }
        }
    }

    /**
     * Returns the stored list for the group, creating and storing an empty one on first access, so
     * callers can append to it and a group without results yields an empty list rather than null.
     */
    public ArrayList<StatResult> getStatResult(ReadGroup rg) {

        ArrayList<StatResult> statlist = resultmap.get(rg);
        if (statlist == null) {
            statlist = new ArrayList<StatResult>();
            resultmap.put(rg, statlist);
        }
        return statlist;
    }

    /**
     * Same lazy lookup keyed by stat type; generateChart, computeHtmlTable and computeJsonOutput
     * read these per-type lists.
     */
    public ArrayList<StatResult> getStatResult(StatType t) {

        ArrayList<StatResult> statlist = typemap.get(t);
        if (statlist == null) {
            statlist = new ArrayList<StatResult>();
            typemap.put(t, statlist);
        }
        return statlist;
    }

    /**
     * Derives per-group loading and enrichment figures from the BfMask flags. A first pass counts
     * BEAD and KEYPASS wells over the whole chip and sums the read counts of all groups; a second
     * pass counts flags only at wells inside each group's barcode mask. Groups without a mask are
     * skipped after err records a message that processBamFile later returns.
     */
    public void computeKeypassAndEnrichmentForReadGroups() {

        BfMask bfmask = exp.getWellContext().getMask();

        int totalreads = 0, totalkeypass = 0, totalbeads = 0;

        for (int c = 0; c < exp.getNrcols(); c++) {
            for (int r = 0; r < exp.getNrrows(); r++) {
                if (BfMaskFlag.BEAD.isBitSet(bfmask.getMaskAt(c, r))) {
                    totalbeads++;
                }
                if (BfMaskFlag.KEYPASS.isBitSet(bfmask.getMaskAt(c, r))) {
                    totalkeypass++;
                }
            }
        }

        // totalreads sums the groups' own read counts, which equal mask totals only where
        // initReadGroups filled them in.
        for (ReadGroup rg : exp.getDatasets().getReadGroups()) {
            totalreads += rg.getReadCount();
        }

        p("Got total reads: " + totalreads + ", totalkeypass=" + totalkeypass + ", totalbeads=" + totalbeads);

        for (ReadGroup rg : exp.getDatasets().getReadGroups()) {
            BitMask barcodemask = rg.getBarcodemask();
            if (barcodemask == null) {
                err("Got no barcode mask or has no read in mask for read group " + rg.getIndex());
                continue;
            }

            int key = 0, live = 0, poly = 0, badkey = 0, badres = 0, fshort = 0;
            for (int c = 0; c < exp.getNrcols(); c++) {
                for (int r = 0; r < exp.getNrrows(); r++) {
                    if (barcodemask.get(c, r)) {
                        if (BfMaskFlag.KEYPASS.isBitSet(bfmask.getMaskAt(c, r))) {
                            key++;
                        }
                        if (BfMaskFlag.LIVE.isBitSet(bfmask.getMaskAt(c, r))) {
                            live++;
                        }
                        if (BfMaskFlag.POLYCLONAL.isBitSet(bfmask.getMaskAt(c, r))) {
                            poly++;
                        }
                        if (BfMaskFlag.FSHORT.isBitSet(bfmask.getMaskAt(c, r))) {
                            fshort++;
                        }
                        if (BfMaskFlag.FBADRESIDUAL.isBitSet(bfmask.getMaskAt(c, r))) {
                            badres++;
                        }
                        if (BfMaskFlag.FBADKEY.isBitSet(bfmask.getMaskAt(c, r))) {
                            badkey++;
                        }
                    }
                }
            }
            // In testing mode a zero keypass or live count is replaced by a random value below the
            // group's read count; outside testing real zeros are kept.
            if (testing) {
                p(" ======= TESTING IS ON ======");
                if (key == 0) {
                    key = (int) (Math.random() * rg.getReadCount());
                }
                if (live == 0) {
                    live = (int) (Math.random() * rg.getReadCount());
                }
            }
            rg.setNrkeypass(key);
            rg.setNrbadkey(badkey);
            rg.setNrbadres(badres);
            rg.setNrshort(fshort);
            // Each of these denominators is floored at 1 so an empty chip or empty dataset does
            // not divide by zero. Example: a group with 500 reads among 2000 total reads and 4000
            // keypass wells gets relative loading 25.0 and loading 12.5. Enrichment uses live
            // wells over all beads, poly uses polyclonal wells over total reads, and density
            // divides by the chip's well count without a floor.
            rg.setRelLoading(100.0 * rg.getReadCount() / Math.max(1.0, totalreads));
            rg.setLoading(100.0 * rg.getReadCount() / Math.max(1.0, totalkeypass));
            rg.setEnrichment(100.0 * live / Math.max(totalbeads, 1.0));
            rg.setPoly(100.0 * poly / Math.max(totalreads, 1.0));
            rg.setDensity(rg.getReadCount() * 100.0 / (exp.getNrcols() * exp.getNrrows()));
        }
    }

    /**
     * Computes a heatmap for a given read group and type, with one value per block of
     * <code>exp.computeBfGrid()</code> wells.
     * @param rg The read group to compute heatmap for
     * @param type The type to compute heatmap for; its grid size is the block width used for computing
     * @return heatmap values, indexed by column block and row block
     */
    public double[][] computeHeatMap(ReadGroup rg, SimpleStats type) {

        
        BitMask barcodemask = rg.getBarcodemask();
        final int GRID = exp.computeBfGrid();

        BfMask bfmask = exp.getWellContext().getMask();

        int rows, cols;
        cols = exp.getNrcols();
        rows = exp.getNrrows();

        // One extra cell per axis holds a partial last block. Example: cols 120 and GRID 50 give 3
        // columns, filled by blocks starting at 0, 50 and 100; with cols 100 the loop stops at 50,
        // so index 2 keeps its initial 0.
        int nrcolsinmask = cols / GRID + 1;
        int nrrowsinmask = rows / GRID + 1;

        double[][] data = new double[nrcolsinmask][nrrowsinmask];

        // Blocks start every GRID wells; the width scanned from each start is type.getGridSize().
        for (int c = 0; c < cols; c += GRID) {
            for (int r = 0; r < rows; r += GRID) {
                computeValueForOneGridPoint(GRID, type.getGridSize(), c, cols, r, rows, barcodemask, bfmask, type, data);
            }
        }

        return data;
    }

    /**
     * Writes the heatmap as a BMP at the type's heatmap file name, one pixel per data cell with x
     * as column block and y as row block. Returns null on success or a message saying why nothing
     * was written; a URL target is refused before any image is built. The row count comes from
     * data[0], so data needs at least one column.
     */
    private String createImageFile(ReadGroup rg, SimpleStats type, double[][] data) {
        String imageFileOrUrl = type.getHeatmapFileName(rg);
        if (FileUtils.isUrl(imageFileOrUrl)) {
            // we can't store the image in an URL
            return "<br>The file "+imageFileOrUrl+" is an URL, but I have to store the image in a file";
        }

        // and store it
        int cols = data.length;
        int rows = data[0].length;


        BufferedImage image = new BufferedImage(cols, rows, BufferedImage.TYPE_INT_RGB);

        WritableRaster raster = image.getRaster();
        int total=0;
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                double d = data[c][r];
                // The scaled value is split into bytes, low byte in red, next in green, third in
                // blue. Example: 70000 gives red 112, green 17 and blue 1, since 1*65536 + 17*256
                // + 112 = 70000. The int cast truncates fractions toward zero.
                int val = (int) (d * type.getScalingFactor());
                total+=val;
                int red = val %  256;
                val/=256;
                int green = val % 256;
                val/=256;
                int blue = val %256;
                raster.setSample(c,r, 0,red);
                raster.setSample(c,r, 1,green);
                raster.setSample(c,r, 2,blue);
            }
        }
        image.setData(raster);
        
        // total sums the encoded values; zero means every cell scaled below 1 and the image is all
        // black, which goes through err and so also becomes the last message.
        if (total==0) {
            err("Generated Image  " + type.getName() + "/" + rg.getName() + " has no data");
        }else{
            p("Total for "+type.getName()+"/"+rg.getName()+":"+total);
        }

        try {
            ImageIO.write(image,"BMP",new File(imageFileOrUrl));
        } catch (Exception ex) {
            Logger.getLogger(StatsComputer.class.getName()).log(Level.SEVERE, null, ex);
            return "Could not write data to file "+imageFileOrUrl+":" + ex.getMessage();
        }

        return null;
    }

    /**
     * Reads the bamfile of this experiment and computes any results of the stat types
     * @return last error message, or null if there was none
     */
    public String processBamFile() throws IOException {
        p("processBamFile:" + exp.getNrcols() + "/" + exp.getNrrows()+" cols/rows");

        // Without a BAM file nothing is read and the loader's message is returned;
        // computeFinalResults is not run in that case.
        boolean ok = loader.foundBamFile();
        if (!ok) {
            String msg = loader.getMsg();
            p("Could not find bam file " + loader.getBamFile());
            return msg;
        }

        p("======================== reading bam file " + loader.getBamFile());

        SamUtils sam = loader.getSamUtils();
        int count = 0, usedalignments = 0, alternate = 0;
        // if found, process it
        SAMFileReader inputSam = new SAMFileReader(loader.getBamFile());

        // SILENT validation keeps the reader from rejecting or reporting records that fail SAM
        // format checks.
        inputSam.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);

        SAMRecordIterator it = inputSam.iterator();

        while (it.hasNext()) {

            SAMRecord rec = null;
            int tries = 0;
            // Up to 100 attempts are made to fetch one record, logging each exception from next();
            // if none succeeds rec stays null, the outer loop logs it and continues while the
            // iterator reports more records.
            while (rec == null && it.hasNext() && tries < 100) {
                tries++;
                try {
                    rec = it.next();
                } catch (Exception e) {
                    err("Tries: " + tries + ":" + ErrorHandler.getString(e));
                }
            }
            if (tries > 99 && rec == null) {
                p("Got lots of null records: " + tries);
            }
            if (rec != null) {
                count++;
                String name = rec.getReadName();

                // Progress and heap usage in MB are logged every 200000 records read.
                if (count % 200000 == 0) {
                    long free = Runtime.getRuntime().freeMemory() / 1000000L;
                    long total = Runtime.getRuntime().totalMemory() / 1000000L;
                    long max = Runtime.getRuntime().maxMemory() / 1000000L;
                    p("Processing record " + count + ":" + name + ". Memory: free=" + free + " MB, total=" + total + " MB (max=" + max + " MB)");
                }

                // The well position is parsed from the read name, with x as column and y as row.
                // Records whose column or row is not below the chip size are counted but otherwise
                // ignored.
                Coord coord = WellToSamIndex.extractWellCoord(name);
                int col = coord.x;
                int row = coord.y;

                if (col < exp.getNrcols() && row < exp.getNrrows()) {
                    Read read = null;
                    Alignment al = null;
                    boolean hasalt = false;
                    // we have an alignment, use it for all result sets
                    for (StatResult res : results) {
                        if (res.getGroup().getBarcodemask().get(row, col)) {
                            if (!hasalt) {
                                alternate++;
                            }
                            hasalt = true;
                        }
                        if (!testing && !res.getGroup().getBarcodemask().get(col, row)) {
                            continue;
                        }
                        if (al == null) {
                             al = sam.extractAlignment(rec, read);
                             // Reverse-strand alignments are replaced by their reverse form before
                             // the well position and query lengths are set, so types receive the
                             // flipped form.
                             if (al.isReverse()) al = al.getReverseAlignment();
                             al.setRow(row);
                             al.setCol(col);
                             al.computeQlengths(null);
                        }
                       
                        StatType type = res.getType();
                        type.compute(al, res);
                    }
                    // usedalignments counts records that reached at least one result, not the
                    // number of compute calls.
                    if (al != null) {
                        usedalignments++;
                    }
                }
            } else {
                p("Record is null");
            }
        }
        inputSam.close();
        p("Processed " + count + " BAM records. " + usedalignments + "  were used.");

        p("======================================= Done reading file " + loader.getBamFile());

        // Final values are computed only after every record has been seen; the returned message is
        // the last one passed to err, possibly from before this call.
        computeFinalResults();
        return msg;
    }

    /**
     * Finalises each result in creation order: its StatPoint summary is computed first, so
     * type.computeFinalResult can read the finished statistics.
     */
    protected void computeFinalResults() {
        for (StatResult res : results) {
            StatType type = res.getType();
            StatPoint stats = res.getStats();
            stats.computeStats();
            type.computeFinalResult(res);
        }
    }

    /**
     * Writes an HTML help page into the plugin output directory: additionalInfo verbatim, then one
     * "name: description" line per visible type. Visibility is read as currently set, without the
     * manager config that the CSV and table outputs apply first. Returns the full path written.
     */
    public String computeHelpOutput(String filename, String additionalInfo) {
        String info = "<html>";
        info += additionalInfo;
        String sep = ": ";
        String nl = "<br>\n";

        for (int t = 0; t < types.size(); t++) {
            StatType type = types.get(t);
            if (type.isResultVisible()) {
                info += type.getName() + sep + type.getDescription() + nl;
            }
        }
        info += "</html>";
        String file = pluginout_dir + filename;
        FileTools.writeStringToFile(file, info);
        return file;
    }

    /**
     * Creates the json output file
     * @param filename Name of output file (without directory) that is written into the plugin output directory
     * @param justGoodSet true if only goodset barcodes should be included in the output
     * @return full filename of written json output file (incl. plugin output directory)
     */
    public String computeJsonOutput(String filename, boolean justGoodSet) {

        // The JSON is assembled as text: a statinfo object made of each type's fragment from
        // getJsonResult, joined by commas with none after the last, then a goodsets array. tab
        // carries the nesting depth into those fragments.
        String json = "{\n";
        int tab = 1;
        json += "\"statinfo\": {\n";
        tab++;

        for (int i = 0; i < types.size(); i++) {
            StatType type = types.get(i);
            ArrayList<StatResult> statlist = getStatResult(type);

            String typejson = type.getJsonResult(statlist, tab, justGoodSet);
            json += typejson;
            if (i + 1 >= types.size()) {
                json += "\n";
            } else {
                json += ",\n";
            }
        }
        json += tabs(1) + "},\n";

        // longversion is a constant false, so only the goodsets branch runs and justGoodSet
        // reaches only the per-type fragments.
        boolean longversion = false;

        if (longversion) {
            json += "\"barcodeinfo\": { \n";
            int nr = exp.getDatasets().getNrReadGroups();

            for (int i = 0; i < nr; i++) {
                ReadGroup res = exp.getDatasets().getReadGroup(i);
                if (res != null && (res.isGoodSet() || !justGoodSet)) {

                    json += tabs(2) + quotes("" + res.getIndex()) + " : { " + quotes("goodset") + " : " + quotes("" + res.isGoodSet()) + " }";
                    if (i + 1 >= nr) {
                        json += "\n";
                    } else {
                        json += ",\n";
                    }
                }
            }
            // Commas follow the position in the group list rather than the last group written, so
            // a trailing one is trimmed here.
            if (json.endsWith(",\n")) {
                json = json.substring(0, json.length() - 2) + "\n";
            }

            json += tabs(1) + "}\n";
        } else {
            // Lists the indices of good-set groups regardless of justGoodSet, e.g. "goodsets": [
            // 0, 3 ]; the final ", " is cut so the array stays valid, and no good groups yield [
            // ].
            json += "\"goodsets\": [ ";
            int nr = exp.getDatasets().getNrReadGroups();
            for (int i = 0; i < nr; i++) {
                ReadGroup res = exp.getDatasets().getReadGroup(i);
                if (res != null && res.isGoodSet()) {
                    json += res.getIndex() + ", ";
                }
            }
            if (json.endsWith(", ")) {
                json = json.substring(0, json.length() - 2);
            }

            json += "]\n";
        }
        json += "}\n";

        String file = pluginout_dir + filename;

        FileTools.writeStringToFile(file, json);
        return file;
    }

    private String quotes(String s) {
        return "\"" + s + "\"";
    }

    /**
     * Each level is eight spaces; tabs(2) gives sixteen.
     */
    protected String tabs(int nr) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < nr; i++) {
            b.append("        ");
        }
        return b.toString();
    }

    /**
     * Creates the CSV file in the plugin output directory, which is useful for viewing in Excel or Open Office
     * @param filename Name of output file (without directory) that is written into the plugin output directory
     * @param justGoodSet true if only goodset barcodes should be included in the output
     * @return full filename of written csv output file (incl. plugin output directory)
     */
    public String computeCsvOutput(String filename, boolean justGoodSet) {
        return computeCsvOutput(filename, justGoodSet, manager);
    }

    /**
     * Writes one CSV row per shown read group. man.config runs on every type before its visibility
     * is read, so the manager can change which columns appear. Groups lacking a barcode name, or
     * whose name contains "null" in any case, are dropped unless man.showNull() is true; non-good
     * groups are dropped when justGoodSet is set. Two trailing lines give the results directory
     * and BAM file name.
     */
    public String computeCsvOutput(String filename, boolean justGoodSet, AbstractStatsManager man) {
        String header = "Barcode, ";
        String nl = "\n", sep = ", ";
        for (int t = 0; t < types.size(); t++) {
            StatType type = types.get(t);
            man.config(type);
            if (type.isResultVisible()) {
                header += type.getHeaders() + sep;
            }
        }
        header += nl;
        String excel = header;

        for (ReadGroup rg : exp.getDatasets().getReadGroups()) {
            if ((!man.showNull() && (rg.getBarcodeName() == null || rg.getName().toLowerCase().indexOf("null") > -1)) // only show if barcode name is given
                    || (!rg.isGoodSet() && justGoodSet)) {
                continue;
            }

            ArrayList<StatResult> statlist = getStatResult(rg);

            // The display name falls back to the read group name when the barcode name is missing
            // or empty; the HTML table uses the same rule.
            String name = rg.getBarcodeName();
            if (name == null || name.length() < 1) {
                name = rg.getName();
            }

            String line = name + sep;

            // Cells follow the group's result list, which initDataStructures built in type order,
            // so each value sits under the header of its type.
            for (StatResult res : statlist) {
                StatType type = res.getType();
                if (!type.isResultVisible()) {
                    continue;
                }
                line += type.getResults(res);
                line += sep;
            }
            line += nl;
            excel += line;
        }

        excel += nl + nl + "Analysis folder, " + exp.getResultsDirectory() + nl;
        excel += "BAM file name," + exp.getBamFileName() + nl;

        String file = pluginout_dir + filename;

        FileTools.writeStringToFile(file, excel);

        return file;
    }

    /**
     * Creates an html Chart for the given stats type.
     * @param type The stats type (its chart file name is used for the file).
     * @return full filename of written chart file (incl. html_dir)
     */
    private String generateChart(StatType type) {
        // Builds one page from the header and body templates: ${DATA} gets one JSON-like object
        // per read group with a positive result, and ${X_AXIS}, ${TITLE} and ${JQUERY} are filled
        // in. If no group has a positive value a short notice page is written instead. Block types
        // also get a copy of the page in the plugin output directory.
        InputStream is = getClass().getResourceAsStream(CHART_HEADER_FILE);
        String headerfile = FileTools.getIsAsString(is);
        is = getClass().getResourceAsStream(CHART_BODY_FILE);
        String bodyfile = FileTools.getIsAsString(is);

        String template = headerfile + bodyfile;

        String data = "";

        ArrayList<StatResult> statlist = getStatResult(type);

        boolean hasdata = false;
        for (int i = 0; i < statlist.size(); i++) {
            StatResult res = statlist.get(i);
            ReadGroup rg = res.getGroup();
            // With MIN_READCOUNT 0 every group with a non-negative count qualifies; zero and
            // negative results are left out of the chart.
            if (rg.getReadCount() >= MIN_READCOUNT) {
                double value = type.getResult(res);
                if (value > 0) {
                    hasdata = true;
                    String line = "{\"name\": \"" + rg.getName() + "\", \"sequence\": \"" + rg.getBarcodeSequence();
                    line += "\", \"adapter\": \"" + rg.getBarcodeAdapter() + "\", \"value\": " + value + ", \"annotation\": \"" + rg.getDescription() + "\", \"axis\": " + rg.getIndex() + "}";
                    if ((i + 1) < statlist.size()) {
                        line += ",";
                    }
                    data += line + "\n";
                }
            }
        }
        String filename = output_dir + type.getChartFileName();

        String result = "";
        if (!hasdata) {
            result = "<html><h1>" + type.getName() + "</h1>I found no data points for any of the barcodes for " + type.getName() + ", " + type.getDescription() + "</html>";
        } else {
            // Create result file
            result = StringTools.replace(template, "${DATA}", data);
            result = StringTools.replace(result, "${X_AXIS}", "Barcodes");

            result = StringTools.replace(result, "${TITLE}", "<h2>Results for " + type.getName() + "</h2>" + type.getDescription() + "<br>y-axis: " + type.getName());
            String lib = "lib";
            // The script library path is "lib" in testing and "/site_media" otherwise; every page
            // generator applies the same switch.
            if (testing == false) {
                // change jquery location if we're not testing
                lib = "/site_media";
            }
            result = StringTools.replace(result, "${JQUERY}", lib);
        }
        FileTools.writeStringToFile(filename, result);
        if (type.isBlock()) {
            String block = pluginout_dir + type.getChartBlockFileName();
            FileTools.writeStringToFile(block, result);
        }
        return filename;
    }

    /**
     * Starts an html Histogram Chart file for the given stats type by writing its header. A histogram maps, for
     * example, cumulative proton density to the number of observed measurements of each value.
     * @param type The stats type (its histogram file name is used for the file).
     * @return full filename of written histogram chart file (incl. html_dir)
     */
    private String startHistogramFile(StatType type) {
        // Writing with append false replaces any earlier file; appendHistogramChart then appends
        // one section per result and computeHtmlTable adds the closing tags once all sections are
        // in.
        InputStream is = getClass().getResourceAsStream(CHART_HEADER_FILE);
        String headerfile = FileTools.getIsAsString(is);

        String lib = "lib";
        if (testing == false) {
            // change jquery location if we're not testing
            lib = "/site_media";
        }
        String filename = output_dir + type.getHistoFileName();

        headerfile = StringTools.replace(headerfile, "${JQUERY}", lib);
        headerfile = StringTools.replace(headerfile, "${TITLE}", "<h1>Histograms for distribution of " + type.getName() + "</h1>" + type.getDescription() + "<br>y-axis: count (how often this value was observed)");

        FileTools.writeStringToFile(filename, headerfile, false);
        return filename;
    }

    /**
     * Appends an html Histogram Chart for the given stats result to the histogram chart file.
     * @return true if a chart was appended
     */
    private boolean appendHistogramChart(String filename, StatResult res) {
        // A result gets no chart when it has no XY data, fewer than 3 values, a non-positive
        // histogram average, its maximum x in bucket 0, or, outside testing, 3 or fewer reads.
        // Returning false makes the table show the value without a histogram link.
        XYStats xy = res.getXystats();
        if (xy == null || res.getStats().size() < 3) {
            return false;
        }

        HistoStatistics histo = xy.createStatistics();
        if (histo.getAverage() <= 0) {
            return false;
        }

        double maxx = histo.getMaxx();
        int maxbucket = histo.computeBucket(maxx);

        if (maxbucket < 1) {
            return false;
        }

        if (res.getGroup().getReadCount() <= 3 && !testing) {
            return false;
        }


        InputStream is = getClass().getResourceAsStream(CHART_BODY_FILE);
        String bodyfile = FileTools.getIsAsString(is);

        String data = "";

        boolean hasdata = false;
        // Buckets from 0 up to, but not including, the one holding the maximum x are plotted,
        // skipping those whose x is not positive.
        for (int b = 0; b < maxbucket; b++) {
            double x = histo.getX(b);
            double y = histo.getY(b);
            if (x > 0) {
                hasdata = true;
                String line = "{\"name\": \"" + x + "\",";
                line += "\"value\": " + y + ", \"annotation\": \"" + x + "/" + y + "\", \"axis\": " + x + "}";
                if ((b + 1) < histo.getNrBuckets()) {
                    line += ",";
                }
                data += line + "\n";
            }
        }
        if (!hasdata) {
            return false;
        }

        DecimalFormat f = new DecimalFormat("0.000");
        // The heading id group<index> is the anchor the table cell links to, so the link opens at
        // this group's section.
        String result = "<h3 id=\"group" + res.getGroup().getIndex() + "\">" + res.getGroup().getName() + "</h3>\n";
        StatPoint stat = res.getStats();
        // The summary line uses three decimals, e.g. mean=1.500.
        result += "<p>" + res.getGroup().getReadCount() + " reads, mean=" + f.format(stat.getMean()) + ", std dev=" + f.format(stat.getStdDev()) + ", max=" + f.format(stat.getMax()) + ", nr data points=" + stat.getNrValues() + " </p>\n";
        result += StringTools.replace(bodyfile, "${DATA}", data);
        result = StringTools.replace(result, "${X_AXIS}", res.getType().getName());

        FileTools.writeStringToFile(filename, result, true);

        return true;
    }

    /**
     * Creates the html output file, with links to all charts
     * @param filename Name of output file (without directory)
     * @param justGoodSet true if only goodset barcodes should be included in the output
     * @return full filename of written html output file (incl. plugin output directory)
     */
    public String computeHtmlOutput(String filename, boolean justGoodSet) {
        return computeHtmlOutput(filename, justGoodSet, manager);
    }

    /**
     * Wraps the table in a full page: the table header template with ${JQUERY} filled, a title
     * naming the results directory, then computeHtmlTable's output. Building the table also writes
     * every chart and histogram page as a side effect.
     */
    public String computeHtmlOutput(String filename, boolean justGoodSet, AbstractStatsManager man) {

        InputStream is = getClass().getResourceAsStream(TABLE_HEADER_FILE);
        String headerfile = FileTools.getIsAsString(is);

        String lib = "lib";
        if (testing == false) {
            // change jquery location if we're not testing
            lib = "/site_media";
        }
        headerfile = StringTools.replace(headerfile, "${JQUERY}", lib);

        String title = "<h2>Barcode stats for " + exp.getResultsDirectory() + "</h2>\n";

        String html = headerfile + "<title>Barcode stats for " + exp.getResultsDirectory() + "</title>";

        html += "\n<body>" + title + computeHtmlTable(justGoodSet, man) + "</body>";
        html += "</html>";

        String file = pluginout_dir + filename;

        FileTools.writeStringToFile(file, html);

        return file;
    }

    /**
     *
     * @return directory used for plugin output
     */
    public String getPluginoutDir() {
        return pluginout_dir;
    }

    /**
     * Creates the html table
     * @return html text of table, which can be inserted into a web page
     */
    public String computeHtmlTable(boolean justGoodSet, AbstractStatsManager man) {

        // Works in two passes. The first configures each type through man, writes its chart page,
        // adds a linked header cell and records the min and max result over good-set groups that
        // have a result. The second writes one row per shown group, formatting each visible
        // result, appending histogram sections as it goes and colouring values near the extremes.
        InputStream is = getClass().getResourceAsStream("table_start.txt");
        String table_start = FileTools.getIsAsString(is);

        String lib = "lib";
        if (testing == false) {
            // change jquery location if we're not testing
            lib = "/site_media";
        }
        table_start = StringTools.replace(table_start, "${JQUERY}", lib);

        is = getClass().getResourceAsStream("table_end.txt");
        String table_end = FileTools.getIsAsString(is);
        table_end = StringTools.replace(table_end, "${JQUERY}", lib);

        String html = table_start + "<th title=\"Click header to sort\">";
        String header = "Barcode</th>";
        String ttnl = " \n";
        String rowcolor1 = " bgcolor=\"#E1EFFA\"";
        String rowcolor2 = " bgcolor=\"#FFFFFF\"";

        String rowcolor = rowcolor2;
        HashMap<StatType, Double> maxmap = new HashMap<StatType, Double>();
        HashMap<StatType, Double> minmap = new HashMap<StatType, Double>();
        HashMap<StatType, String> histomap = new HashMap<StatType, String>();

        for (int t = 0; t < types.size(); t++) {
            StatType type = types.get(t);
            man.config(type);
            if (type.isResultVisible()) {
                generateChart(type);
                String name = type.getHeader();
                String href = "<a href=\"html/" + type.getChartFileName() + "\">" + name + "</a>";
                String desc = type.getDescription();
                String clazz = type.getFilePrefix();
                header += "<th bgcolor=\"#A9D7F9\" class=\"" + clazz + "\" title=\"" + desc + "\">" + href + "</th>";

                // max starts at 0 and min at Integer.MAX_VALUE, so with only negative results max
                // stays 0, and with no qualifying results both keep these starting values.
                double max = 0;
                double min = Integer.MAX_VALUE;
                ArrayList<StatResult> statlist = getStatResult(type);

                for (StatResult res : statlist) {
                    if (res.getGroup().isGoodSet() && res.hasResult()) {
                        double val = type.getResult(res);
                        if (max < val) {
                            max = val;
                        }
                        if (min > val) {
                            min = val;
                        }
                    }
                }
                maxmap.put(type, max);
                minmap.put(type, min);

            }
        }
        header += "</th></tr>\n";
        html += header;

        int count = 0;
        for (ReadGroup rg : exp.getDatasets().getReadGroups()) {
            // Same row filter as the CSV output, tested in the other order.
            if ((!rg.isGoodSet() && justGoodSet) || ((!man.showNull()) && (rg.getBarcodeName() == null || rg.getName().toLowerCase().indexOf("null") > -1))) {
                continue;
            }

            count++;
            if (count % 20 == 0) {
                p("Processing rg " + rg.getBarcodeName());
            }

            ArrayList<StatResult> statlist = getStatResult(rg);
            // Row colours alternate, starting with the blue tint on the first shown row.
            if (rowcolor.equals(rowcolor2)) {
                rowcolor = rowcolor1;
            } else {
                rowcolor = rowcolor2;
            }
            String desc = rg.toShortString(ttnl);
            String name = rg.getBarcodeName();
            if (name == null || name.length() < 1) {
                name = rg.getName();
            }
            String clazz = " class=\"row" + rg.getIndex() + "\" ";
            String line = "<tr " + clazz + rowcolor + "><td bgcolor=\"#A9D7F9\" title=\"" + desc + "\">" + name + "</td>";

            for (StatResult res : statlist) {
                StatType type = res.getType();
                if (!type.isResultVisible()) {
                    continue;
                }

                String sval = "";
                double val = 0;
                if (res.hasResult()) {
                    val = type.getResult(res);
                    DecimalFormat f = type.getFormat();
                    sval = f.format(val);
                } else {
                    sval = "NA";
                }

                // The tooltip combines the header and the type's full result text; % signs are
                // removed before it goes into the title attribute.
                String title = type.getHeader() + ttnl + type.getResults(res);
                // create histogram chart
                if (res.getXystats() != null) {
                    // One histogram page per type, started on the first result with XY data and
                    // reused for later groups.
                    String histofilename = histomap.get(type);
                    if (histofilename == null) {
                        histofilename = startHistogramFile(type);
                        histomap.put(type, histofilename);
                    }
                    boolean didhisto = appendHistogramChart(histofilename, res);
                    if (didhisto) {
                        String idlink = "#group" + res.getGroup().getIndex();
                        sval = "<a href=\"html/" + type.getHistoFileName() + idlink + "\" target=\"_blank\">" + sval + "</a>";
                        title += ttnl + "Click for histogram";
                    }
                }
                clazz = " class=\"" + type.getFilePrefix() + "\" ";
                title = StringTools.replace(title, "%", "");
                line += "<td " + clazz + " title=\"" + title + "\">";
                double max = maxmap.get(type);
                double min = minmap.get(type);

                // NA is grey, an exact zero plain, a value within 0.05 of the column max bold
                // green, otherwise within 0.05 of the min red. Max is tested first, so when max
                // and min lie closer than 0.05 a matching value is green. Example: max 12.30 and
                // value 12.27 give green. Min and max come from good-set groups only, but every
                // shown row is compared against them.
                if (!res.hasResult()) {
                    line += "<font color=\"AAAAAA\">NA</font>";
                } else if (val == 0) {
                    line += sval;
                } else if (Math.abs(max - val) < 0.05) {
                    line += "<font color=\"00AA00\"><b>" + sval + "</b></font>";
                } else if (Math.abs(min - val) < 0.05) {
                    line += "<font color=\"AA0000\">" + sval + "</font>";
                } else {
                    line += sval;
                }
                line += "</td>";
            }
            line += "</tr>\n\n";

            html += line;

        }
        // Now close each histogram file once, after all its charts
        for (String histofile : histomap.values()) {
            FileTools.writeStringToFile(histofile, " \n</body></html>", true);
        }
        html += table_end;
        return html;
    }

    private static void err(String msg, Exception ex) {
        Logger.getLogger(StatsComputer.class.getName()).log(Level.SEVERE, msg, ex);
    }

    /**
     * Besides logging, keeps the message as the last error that processBamFile returns.
     */
    private void err(String msg) {
        this.msg = msg;
        Logger.getLogger(StatsComputer.class.getName()).log(Level.SEVERE, msg);
    }

    private static void warn(String msg) {
        Logger.getLogger(StatsComputer.class.getName()).log(Level.WARNING, msg);
    }

    /**
     * Messages go both to standard output with a class prefix and to the logger at INFO.
     */
    private static void p(String msg) {
        System.out.println("StatsComputer: " + msg);
        Logger.getLogger(StatsComputer.class.getName()).log(Level.INFO, msg);
    }

    public boolean isTesting() {
        return testing;
    }

    /**
     * Takes effect for methods called afterwards; the read-group setup in the constructor has
     * already run with testing off.
     */
    public void setTesting(boolean testing) {
        this.testing = testing;
        p("TESTING IS " + testing);
    }

    /**
     * Runs the whole pipeline in testing mode: default paths are used when no arguments are given,
     * results are filled before any output is written, and a Live heatmap image is written per
     * read group at the end. An IOException from the BAM step is logged and the outputs are still
     * written.
     */
    public static void main(String[] args) {
        ExperimentContext exp = new ExperimentContext();
        exp.setResultsDirectory(args.length > 0 ? args[0] : "S:/data/results");
        exp.setRawDir(args.length > 1 ? args[1] : "S:/data/raw");

        StatsComputer instance = new StatsComputer(exp, new DefaultStatsManager(exp));
        instance.setTesting(true);
        instance.initDataStructures();

        instance.computeKeypassAndEnrichmentForReadGroups();
        try {
            instance.processBamFile();
        } catch (IOException ex) {
            Logger.getLogger(StatsComputer.class.getName()).log(Level.SEVERE, null, ex);
        }


        instance.computeCsvOutput("barcodestats.csv", true);
        instance.computeJsonOutput("results.json", true);
        instance.computeHtmlOutput("barcodestats.html", true);

        SimpleStats live = new SimpleStats("Live", BfMaskFlag.LIVE, exp.computeBfGrid(), instance.output_dir);
        for (ReadGroup rg : exp.getDatasets().getReadGroups()) {
            String problem = instance.createImageFile(rg, live, instance.computeHeatMap(rg, live));
            if (problem != null) {
                instance.err(problem);
            }
        }
    }
}
