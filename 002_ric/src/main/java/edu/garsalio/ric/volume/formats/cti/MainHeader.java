/*
 * Holds a CTI file's main header record. read() decodes a byte buffer into typed fields at fixed
 * offsets. It then turns three second counts into Date values and maps coded short fields to text
 * labels. out() writes those fields as a tab-aligned text report to a file, and toString() builds
 * a similar report in memory with short unit suffixes. Both reports rely on read() having run
 * first, because the dates and labels are only set there; before it they show null and zeros. The
 * constructor sizes bedPosition to 15, which read() fills in full, while the reports print only
 * the first numBedPos entries.
 */
package edu.garsalio.ric.volume.formats.cti;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.ByteUtilities;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Java implementation of the CTI main_header struct.
 */
public class MainHeader extends Record {

    /**
     * Allocates the 15-slot bed position array up front, because read() writes into it by index
     * rather than creating it; fill is sized at its declaration for the same reason.
     */
    public MainHeader() {
        bedPosition = new float[15];
    }

    /**
     * Writes the report to main_header.doc in the process's current working directory, replacing
     * any existing file of that name.
     */
    public void out() {
        out("./main_header.doc");
    }

    /**
     * Writes one labelled line per field, with tabs padding the label column and units or the
     * decoded label after a comma; for example, a fileType of 2 prints as "2, Image-16". Scan and
     * dose start print only their Date objects, while patient birth date prints both the raw
     * seconds and the Date. If the file cannot be opened, the IOException is logged through
     * AppLogger, no report is written and the caller is not told.
     */
    public void out(String name) {
        try {
            String IN_CM = ", in cm";
            // FileOutputStream truncates an existing file here; PrintWriter's println does not
            // throw IOException, so opening the stream is the step inside the try that can reach
            // the catch.
            PrintWriter out = new PrintWriter(new FileOutputStream(name));

            out.println("MainHeader\n");
            out.println("magic number:\t\t\t\t" + magicNumber);
            out.println("original file name:\t\t\t" + originalFilename);
            out.println("sw version:\t\t\t\t\t" + softwareVersion);
            out.println("system type:\t\t\t\t" + systemType + ", Scanner model");
            out.println("file type:\t\t\t\t\t" + fileType + ", " + fileTypeS);
            out.println("serial number:\t\t\t\t" + serialNumber + ", gantry serial number");
            out.println("scan start time:\t\t\t" + scanStart);
            out.println("isotope name:\t\t\t\t" + isotopeName);
            out.println("isotope half life:\t\t\t" + isotopeHalfLife + ", in seconds");
            out.println("radiopharmaceutical:\t\t" + radiopharmaceutical);
            out.println("gantry tilt:\t\t\t\t" + gantryTilt + ", in degrees");
            out.println("gantry rotation:\t\t\t" + gantryRotation + ", in degrees");
            out.println("bed_elevation:\t\t\t\t" + bedElevation + ", cm from lowest point");
            out.println("intrinsic tilt:\t\t\t\t" + intrinsicTilt + ", in degrees");

            out.println("wobble speed:\t\t\t\t" + wobbleSpeed + " revolutions per minute");
            out.println("transm source type:\t\t\t" + transmissionSourceType + ", " + transmTypeS);
            out.println("distance scanned:\t\t\t" + distanceScanned + ", in cm");
            out.println("transaxial fov:\t\t\t\t" + transaxialFov + ", diameter in cm");
            out.println("angular compression:\t\t" + angularCompression + ", " + angComS);
            out.println("coin samp mode:\t\t\t\t" + coinSampMode + ", " + coinS);
            out.println("axial samp mode:\t\t\t" + axialSampMode + ", " + axialS);
            out.println("ecat calibration factor:\t" + ecatCalibrationFactor);
            out.println("calibration units:\t\t\t" + calibrationUnits + ", " + calibUnitsS);
            out.println("calibration units label:\t" + calibrationUnitsLabel + ", " + calibLabelS);
            out.println("compression code:\t\t\t" + compressionCode + ", " + comCodeS);
            out.println("study type:\t\t\t\t\t" + studyType);
            out.println("patient id:\t\t\t\t\t" + patientId);
            out.println("patient name:\t\t\t\t" + patientName);
            out.println("patient sex:\t\t\t\t" + patientSex + ", [m, f, u]");
            out.println("patient dexterity:\t\t\t" + patientDexterity + ", [r, l, u]");
            out.println("patient age:\t\t\t\t" + patientAge + ", in years");
            out.println("patient height:\t\t\t\t" + patientHeight + ", in cm");
            out.println("patient weight:\t\t\t\t" + patientWeight + ", in kg");
            out.println("patient birth date:\t\t\t" + patientBirthDate + ", " + dob);
            out.println("physician name:\t\t\t\t" + physicianName);
            out.println("operator name:\t\t\t\t" + operatorName);
            out.println("study description:\t\t\t" + studyDescription);
            out.println("acquisition type:\t\t\t" + acquisitionType + ", " + acqTypeS);
            out.println("patient orientation:\t\t" + patientOrientation + ", " + orientS);
            out.println("facility name:\t\t\t\t" + facilityName);
            out.println("num planes:\t\t\t\t\t" + numPlanes);
            out.println("num frames:\t\t\t\t\t" + numFrames);
            out.println("num gates:\t\t\t\t\t" + numGates);
            out.println("num bed pos:\t\t\t\t" + numBedPos);

            out.println("init bed position:\t\t\t" + initBedPosition + IN_CM);
            // Only the first numBedPos of the stored positions are printed, numbered from 1, so a
            // count of zero or less prints no position lines.
            for (int i = 0; i < numBedPos; i++) {
                out.println("bed position " + (i + 1) + ": \t\t\t" + bedPosition[i] + IN_CM);
            }

            out.println("plane separation:\t\t\t" + planeSeparation + IN_CM);
            out.println("lwr sctr thres:\t\t\t\t" + lwrSctrThres + ", in KeV");
            out.println("lwr true thres:\t\t\t\t" + lwrTrueThres + ", in KeV");
            out.println("upr true thres:\t\t\t\t" + uprTrueThres + ", in KeV");
            out.println("user process code:\t\t\t" + userProcessCode);
            out.println("acquisition mode:\t\t\t" + acquisitionMode + ", " + acqModeS);
            out.println("bin size:\t\t\t\t\t" + binSize + ", in cm");

            out.println("branching fraction:\t\t\t" + branchingFraction);

            out.println("dose start time:\t\t\t" + doseStart);
            out.println("dosage:\t\t\t\t\t\t" + dosage + ", in bequerels/cc");
            out.println("well counter corr factor:\t" + wellCounterCorrFactor);
            out.println("data units:\t\t\t\t\t" + dataUnits);
            out.println("septa state:\t\t\t\t" + septaState + ", " + septaS);

            // close() releases the file handle; PrintWriter buffers its output, so without
            // flushing or closing, the tail of the report may never reach the file.
            out.flush();
            out.close();
        } catch (IOException ex) {
            AppLogger.error(ex);
        }
    }

    /**
     * Decodes a raw main header block whose fields follow one another with no gaps: each offset is
     * the previous offset plus the previous field's size, so resizing one field shifts every later
     * offset. The last field read ends at byte 511, so buf needs at least 512 bytes. super.read
     * keeps a reference to buf in b. Raw fields are parsed first because every interpreted date
     * and label below is computed from them.
     */
    public void read(byte[] buf) {
        super.read(buf);
        // Fixed-width character fields are read with an explicit length; here 14 bytes from offset
        // 0, so the next field starts at 14 and the 32-byte file name runs to 45.
        magicNumber = ByteUtilities.getString(buf, 0, 14);       // char magic_number[14];
        originalFilename = ByteUtilities.getString(buf, 14, 32); // char original_file_name[32];
        softwareVersion = ByteUtilities.getShort(buf, 46);       // short sw_version;
        systemType = ByteUtilities.getShort(buf, 48);            // short system_type;
        fileType = ByteUtilities.getShort(buf, 50);              // short file_type;
        serialNumber = ByteUtilities.getString(buf, 52, 10);     // char serial_number[10];
        // Read as an int and widened to the long field, so the later multiply by 1000 runs in long
        // arithmetic; for example 1,000,000,000 seconds becomes 1,000,000,000,000 milliseconds for
        // the Date.
        scanStartTime = ByteUtilities.getInt(buf, 62);           // unsigned int scan_start_time;
        isotopeName = ByteUtilities.getString(buf, 66, 8);       // char isotope_name[8];
        isotopeHalfLife = ByteUtilities.getFloat(buf, 74);       // float isotope_halflife;
        radiopharmaceutical = ByteUtilities.getString(buf, 78, 32); // char radiopharmaceutical[32];
        // float gantry_tilt;
        gantryTilt = ByteUtilities.getFloat(buf, 110);
        // float gantry_rotation;
        gantryRotation = ByteUtilities.getFloat(buf, 114);
        // float bed_elevation;
        bedElevation = ByteUtilities.getFloat(buf, 118);
        // float intrinsic_tilt;
        intrinsicTilt = ByteUtilities.getFloat(buf, 122);
        // short wobble_speed;
        wobbleSpeed = ByteUtilities.getShort(buf, 126);
        // short transmission_source_type;
        transmissionSourceType = ByteUtilities.getShort(buf, 128);
        // float distance_scanned;
        distanceScanned = ByteUtilities.getFloat(buf, 130);
        // float transaxial_fov;
        transaxialFov = ByteUtilities.getFloat(buf, 134);
        // short angular_compression;
        angularCompression = ByteUtilities.getShort(buf, 138);
        // short coin_samp_mode;
        coinSampMode = ByteUtilities.getShort(buf, 140);
        // short axial_samp_mode;
        axialSampMode = ByteUtilities.getShort(buf, 142);
        // float ecat_calibration_factor;
        ecatCalibrationFactor = ByteUtilities.getFloat(buf, 144);
        // short calibration_units;
        calibrationUnits = ByteUtilities.getShort(buf, 148);
        // short calibration_units_label;
        calibrationUnitsLabel = ByteUtilities.getShort(buf, 150);
        // short compression_code;
        compressionCode = ByteUtilities.getShort(buf, 152);
        // char study_type[12];
        studyType = ByteUtilities.getString(buf, 154, 12);
        // char patient_id[16];
        patientId = ByteUtilities.getString(buf, 166, 16);
        // char patient_name[32];
        patientName = ByteUtilities.getString(buf, 182, 32);
        // char patient_sex[1];
        patientSex = ByteUtilities.getString(buf, 214, 1);
        // char patient_dexterity[1];
        patientDexterity = ByteUtilities.getString(buf, 215, 1);
        // float patient_age;
        patientAge = ByteUtilities.getFloat(buf, 216);
        // float patient_height;
        patientHeight = ByteUtilities.getFloat(buf, 220);
        // float patient_weight;
        patientWeight = ByteUtilities.getFloat(buf, 224);
        // unsigned int patient_birth_date;
        patientBirthDate = ByteUtilities.getInt(buf, 228);
        // char physician_name[32];
        physicianName = ByteUtilities.getString(buf, 232, 32);
        // char operator_name[32];
        operatorName = ByteUtilities.getString(buf, 264, 32);
        // char study_description[32];
        studyDescription = ByteUtilities.getString(buf, 296, 32);
        // Shorts take 2 bytes each, so from 328 to 360 the offsets step by 2, except for
        // facility_name, which takes 20 bytes (332 to 351).
        acquisitionType = ByteUtilities.getShort(buf, 328);     // short acquisition_type;
        patientOrientation = ByteUtilities.getShort(buf, 330);  // short patient_orientation;
        facilityName = ByteUtilities.getString(buf, 332, 20);   // char facility_name[20];
        numPlanes = ByteUtilities.getShort(buf, 352);           // short num_planes;
        numFrames = ByteUtilities.getShort(buf, 354);           // short num_frames;
        numGates = ByteUtilities.getShort(buf, 356);            // short num_gates;
        numBedPos = ByteUtilities.getShort(buf, 358);           // short num_bed_pos;
        // float init_bed_position;
        initBedPosition = ByteUtilities.getFloat(buf, 360);
        // float bed_position[15];
        for (int i = 0; i < 15; i++) {
            // Element i sits at 364 + 4*i; the last, i = 14, covers bytes 420 to 423, which is why
            // plane_separation starts at 424.
            bedPosition[i] = ByteUtilities.getFloat(buf, 364 + 4 * i);
        }
        // float plane_separation;
        planeSeparation = ByteUtilities.getFloat(buf, 424);
        // short lwr_sctr_thres;
        lwrSctrThres = ByteUtilities.getShort(buf, 428);
        // short lwr_true_thres;
        lwrTrueThres = ByteUtilities.getShort(buf, 430);
        // short upr_true_thres;
        uprTrueThres = ByteUtilities.getShort(buf, 432);
        // char user_process_code[10];
        userProcessCode = ByteUtilities.getString(buf, 434, 10);
        // short acquisition_mode;
        acquisitionMode = ByteUtilities.getShort(buf, 444);
        // float bin_size;
        binSize = ByteUtilities.getFloat(buf, 446);
        // float branching_fraction;
        branchingFraction = ByteUtilities.getFloat(buf, 450);
        // unsigned int dose_start_time;
        doseStartTime = ByteUtilities.getInt(buf, 454);
        // float dose;
        dosage = ByteUtilities.getFloat(buf, 458);
        // float well_counter_corr_factor;
        wellCounterCorrFactor = ByteUtilities.getFloat(buf, 462);
        // char data_units[32];
        dataUnits = ByteUtilities.getString(buf, 466, 32);
        // short septa_state;
        septaState = ByteUtilities.getShort(buf, 498);
        // short fill_cti[6];
        for (int i = 0; i < 6; i++) {
            // The six shorts cover bytes 500 to 511, so the record occupies 512 bytes in all; they
            // are only stored and are not printed by either report.
            fill[i] = ByteUtilities.getShort(buf, 500 + 2 * i);
        }

        // interpreted fields

        // unsigned int scan_start_time;
        scanStart = new Date(scanStartTime * 1000);

        // unsigned int dose_start_time;
        doseStart = new Date(doseStartTime * 1000);

        // unsigned int patient_birth_date;
        dob = new Date(patientBirthDate * 1000);

        // short file_type;
        fileTypeS = "";
        // Each label is set to an empty string just before its switch, so a code with no matching
        // case, such as a fileType of 15 or a negative value, leaves an empty label rather than
        // text from an earlier read() on the same object.
        switch (fileType) {
            case 0: fileTypeS = "unknown"; break;
            case 1: fileTypeS = "Sinogram"; break;
            case 2: fileTypeS = "Image-16"; break;
            case 3: fileTypeS = "Attenuation Correction"; break;
            case 4: fileTypeS = "Normalization"; break;
            case 5: fileTypeS = "Polar Map"; break;
            case 6: fileTypeS = "Volume 8"; break;
            case 7: fileTypeS = "Volume 16"; break;
            case 8: fileTypeS = "Projection 8"; break;
            case 9: fileTypeS = "Projection 16"; break;
            case 10: fileTypeS = "Image 8"; break;
            case 11: fileTypeS = "3D Sinogram 16"; break;
            case 12: fileTypeS = "3D Sinogram 8"; break;
            case 13: fileTypeS = "3D Normalization"; break;
            case 14: fileTypeS = "3D Sinogram Fit"; break;
        }
        // short transmission_source_type;
        transmTypeS = "";
        // Maps transmission source codes 0 to 4 to their symbolic names; any other code leaves
        // transmTypeS empty.
        switch (transmissionSourceType) {
            case 0: transmTypeS = "SRC_NONE"; break;
            case 1: transmTypeS = "SRC_RRING"; break;
            case 2: transmTypeS = "SRC_RING"; break;
            case 3: transmTypeS = "SRC_ROD"; break;
            case 4: transmTypeS = "SRC_RROD"; break;
        }
        // short angular_compression, coin_samp_mode, axial_samp_mode;
        angComS = "";
        // Codes 0, 1 and 2 correspond to mash factors 1, 2 and 4, that is 2 to the power of the
        // code; other codes give an empty label.
        switch (angularCompression) {
            case 0: angComS = "no mash"; break;
            case 1: angComS = "mash of 2"; break;
            case 2: angComS = "mash of 4"; break;
        }
        coinS = "";
        // Codes other than 0, 1 and 3 leave coinS empty, so they print with a blank description.
        switch (coinSampMode) {
            case 0: coinS = "Net Trues"; break;
            case 1: coinS = "Prompts and Delayed"; break;
            case 3: coinS = "Prompts, Delayed, and Multiples"; break;
        }
        axialS = "";
        // Axial sampling codes 0 to 2 print as Normal, 2X and 3X; other codes leave axialS empty.
        switch (axialSampMode) {
            case 0: axialS = "Normal"; break;
            case 1: axialS = "2X"; break;
            case 2: axialS = "3X"; break;
        }
        // short calibration_units, calibration_units_label;
        calibUnitsS = "";
        // Calibration units and their label use if-else chains over codes 1 and 2; 0 or any other
        // value leaves the label empty.
        if (calibrationUnits == 1) calibUnitsS = "Uncalibrated";
        else if (calibrationUnits == 2) calibUnitsS = "Calibrated";
        calibLabelS = "";
        if (calibrationUnitsLabel == 1) calibLabelS = "BLOOD_FLOW";
        else if (calibrationUnitsLabel == 2) calibLabelS = "LMRGLU";
        // short compression_code;
        comCodeS = "";
        // Only code 0 has a name; any nonzero compression code prints with an empty label.
        if (compressionCode == 0) comCodeS = "COMP_NONE";
        // short acquisition_type;
        acqTypeS = "";
        // Acquisition type codes 0 to 7 are labelled with the text as spelled here; both reports
        // print it verbatim, so editing a label changes both outputs.
        switch (acquisitionType) {
            case 0: acqTypeS = "Undefined"; break;
            case 1: acqTypeS = "Blank"; break;
            case 2: acqTypeS = "Transmition"; break;
            case 3: acqTypeS = "Static emission"; break;
            case 4: acqTypeS = "Dynamic emission"; break;
            case 5: acqTypeS = "Gated emission"; break;
            case 6: acqTypeS = "Transmittion rectilinear"; break;
            case 7: acqTypeS = "Emission rectilinear"; break;
        }
        // short patient_orientation;
        orientS = "";
        // Codes 0 to 7 alternate feet first (even) and head first (odd), with each pair sharing a
        // position in the order prone, supine, right lateral, left lateral; code 5, for instance,
        // is head first right lateral.
        switch (patientOrientation) {
            case 0: orientS = "Feet First Prone"; break;
            case 1: orientS = "Head First Prone"; break;
            case 2: orientS = "Feet First Supine"; break;
            case 3: orientS = "Head First Supine"; break;
            case 4: orientS = "Feet First Right Lateral"; break;
            case 5: orientS = "Head First Right Lateral"; break;
            case 6: orientS = "Feet First Left Lateral"; break;
            case 7: orientS = "Head First Left Lateral"; break;
        }
        // short acquisition_mode;
        acqModeS = "";
        // Acquisition mode codes 0 to 5; any other value leaves acqModeS empty.
        switch (acquisitionMode) {
            case 0: acqModeS = "Normal"; break;
            case 1: acqModeS = "Windowed"; break;
            case 2: acqModeS = "Windowed & Nonwindowed"; break;
            case 3: acqModeS = "Dual energy"; break;
            case 4: acqModeS = "Upper energy"; break;
            case 5: acqModeS = "Emission and Transmission"; break;
        }
        // short septa_state;
        septaS = "";
        // Septa state 0 means extended and 1 retracted; other values give an empty label.
        if (septaState == 0) septaS = "septa extended";
        else if (septaState == 1) septaS = "septa retracted";

    }

    /**
     * Builds the same report as out() in memory, with short unit suffixes and "#" notes in place
     * of the comma-separated descriptions. All three time fields show the raw seconds followed by
     * the Date in parentheses. Called before read(), the strings and dates appear as "null" and
     * the numbers as zero.
     */
    public String toString() {
        String CM = "cm";
        // 2048 is only the starting capacity; StringBuffer grows as needed if the text, for
        // example with long string fields, exceeds it.
        StringBuffer sb = new StringBuffer(2048);
        sb.append("MainHeader\n\nmagic number: ").append(magicNumber).append("\noriginal file name: ").append(originalFilename).append("\nsw version: ").append(softwareVersion).append("\nsystem type: ").append(systemType).append("  # scanner model\nfile type: ").append(fileType).append(" (").append(fileTypeS).append(")\nserial number: ").append(serialNumber).append("  # gantry serial number\nscan start time: ").append(scanStartTime).append(" (").append(scanStart).append(")\nisotope name: ").append(isotopeName).append("\nisotope half life: ").append(isotopeHalfLife).append(" s\nradiopharmaceutical: ").append(radiopharmaceutical).append("\ngantry tilt: ").append(gantryTilt).append(" deg\ngantry rotation: ").append(gantryRotation).append(" deg\nbed_elevation: ").append(bedElevation).append(" cm  # from lowest point\nintrinsic tilt: ").append(intrinsicTilt).append(" deg\nwobble speed: ").append(wobbleSpeed).append(" rev/min\ntransm source type: ").append(transmissionSourceType).append(" (").append(transmTypeS).append(")\ndistance scanned: ").append(distanceScanned).append(' ').append(CM).append("\ntransaxial fov: ").append(transaxialFov).append(" cm  # diameter\nangular compression: ").append(angularCompression).append(" (").append(angComS).append(")\ncoin samp mode: ").append(coinSampMode).append(" (").append(coinS).append(")\naxial samp mode: ").append(axialSampMode).append(" (").append(axialS).append(")\necat calibration factor: ").append(ecatCalibrationFactor).append("\ncalibration units: ").append(calibrationUnits).append(" (").append(calibUnitsS).append(")\ncalibration units label: ").append(calibrationUnitsLabel).append(" (").append(calibLabelS).append(")\ncompression code: ").append(compressionCode).append(" (").append(comCodeS).append(")\nstudy type: ").append(studyType).append("\npatient id: ").append(patientId).append("\npatient name: ").append(patientName).append("\npatient sex: ").append(patientSex).append("  # [M, F, U]\npatient dexterity: ").append(patientDexterity).append("  # [R, L, U]\npatient age: ").append(patientAge).append(" y\npatient height: ").append(patientHeight).append(' ').append(CM).append("\npatient weight: ").append(patientWeight).append(" kg\npatient birth date: ").append(patientBirthDate).append(" (").append(dob).append(")\nphysician name: ").append(physicianName).append("\noperator name: ").append(operatorName).append("\nstudy description: ").append(studyDescription).append("\nacquisition type: ").append(acquisitionType).append(" (").append(acqTypeS).append(")\npatient orientation: ").append(patientOrientation).append(" (").append(orientS).append(")\nfacility name: ").append(facilityName).append("\nnum planes: ").append(numPlanes).append("\nnum frames: ").append(numFrames).append("\nnum gates: ").append(numGates).append("\nnum bed pos: ").append(numBedPos).append("\ninit bed position: ").append(initBedPosition).append(' ').append(CM).append('\n');
        // As in out(), only the first numBedPos stored positions are listed, numbered from 1, each
        // with a cm suffix.
        for (int i = 0; i < numBedPos; i++) {
            sb.append("bed position ").append(i + 1).append(": ").append(bedPosition[i]).append(' ').append(CM).append('\n');
        }
        // Second half of the report, appended after the loop so the bed positions sit between init
        // bed position and plane separation.
        sb.append("plane separation: ").append(planeSeparation).append(' ').append(CM).append("\nlwr sctr thres: ").append(lwrSctrThres).append(" KeV\nlwr true thres: ").append(lwrTrueThres).append(" KeV\nupr true thres: ").append(uprTrueThres).append(" KeV\nuser process code: ").append(userProcessCode).append("\nacquisition mode: ").append(acquisitionMode).append(" (").append(acqModeS).append(")\nbin size: ").append(binSize).append(' ').append(CM).append("\nbranching fraction: ").append(branchingFraction).append("\ndose start time: ").append(doseStartTime).append(" (").append(doseStart).append(")\ndosage: ").append(dosage).append(" Bq/cc\nwell counter corr factor: ").append(wellCounterCorrFactor).append("\ndata units: ").append(dataUnits).append("\nsepta state: ").append(septaState).append(" (").append(septaS).append(")\n");
        return sb.toString();
    }

    // fields
    protected String magicNumber,
            originalFilename, serialNumber, isotopeName, radiopharmaceutical, studyType,
            patientId, patientName, patientSex, patientDexterity, physicianName,
            operatorName, studyDescription, facilityName, userProcessCode, dataUnits;

    // date values -- times are in seconds since Jan 1 1970, convert to a Java Date
    protected long scanStartTime, doseStartTime, patientBirthDate;

    /**
     * Units for these 4-byte values, as both reports label them: degrees for tilt and rotation, cm
     * for elevation, distances, field of view, height, plane separation and bin size, seconds for
     * the half life, years for age, kg for weight, Bq/cc for dosage.
     */
    protected float
            isotopeHalfLife, gantryTilt, gantryRotation, bedElevation,
            intrinsicTilt, distanceScanned, transaxialFov, ecatCalibrationFactor,
            patientHeight, patientWeight, patientAge, initBedPosition, planeSeparation,
            binSize, branchingFraction, dosage, wellCounterCorrFactor;

    /**
     * Allocated with 15 entries by the constructor to match the 15 floats read from offsets 364 to
     * 423; numBedPos says how many of them the reports show.
     */
    protected float[] bedPosition;

    /**
     * The coded shorts among these also have text labels in the interpreted fields below, which
     * only read() fills.
     */
    protected short softwareVersion, systemType, fileType, wobbleSpeed,
            transmissionSourceType, angularCompression, coinSampMode, axialSampMode,
            calibrationUnits, calibrationUnitsLabel, compressionCode,
            acquisitionType, patientOrientation, numPlanes, numFrames, numGates,
            numBedPos, lwrSctrThres, lwrTrueThres, uprTrueThres, acquisitionMode,
            septaState;

    // interpreted fields
    // parsed date fields
    protected Date scanStart, doseStart, dob;

    // interpreted short values
    protected String fileTypeS, transmTypeS, angComS, coinS, axialS, calibUnitsS,
            orientS, acqModeS, acqTypeS, calibLabelS, comCodeS, septaS;

    /**
     * Six shorts stand for the 12 padding bytes at 500 to 511, read two bytes at a time.
     */
    protected short[] fill = new short[6]; // actual length 12 bytes, short[6] to simplify ordering
}
