/*
 * Builds a per-UTR feature table for one miRNA from miranda, mirmark or rnahybrid prediction
 * lines, then copies a subset of its columns into a smaller table. main sets the predictor and
 * threshold, then calls createBigCSVtable. That method first fills the shared static maps through
 * prepareLists and getData, then parses the predictions. The path it returns goes to
 * extractfeaturesToNewCSVandCreateModel. All state lives in static fields, so prepareLists must
 * run after the maps are recreated and before any lookup by name or column index. Features combine
 * per-name site counts and scores, conservation of hg19 sites, and log probabilities over the 68
 * name pairs in albranches; the class column is 1 when DBs.txt lists the UTR for the miRNA.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class mirancestar {
/**
 * Shared formatter for the log columns. createBigCSVtable sets at most four fraction digits and a
 * '.' decimal sign on each call, so the later cut at "." when picking score bins works the same
 * under any default locale.
 */
static DecimalFormat df = new DecimalFormat();
	
	/**
	 * Maps each of the 69 names to its column index 0..68 in the count, max and sum arrays;
	 * prepareLists fills it with the same pairs as hmSpeciesSI.
	 */
	public static HashMap<String, Integer> hmSpecies = new HashMap<String, Integer>();
	public static HashMap<String, Double> hmDistToRoot = new HashMap<String, Double>();
	public static HashMap<String, Double> hmDistToHg19 = new HashMap<String, Double>();
	/**
	 * Weight per name that multiplies the site counts to form the dists values written as the
	 * second block of ML_countsDistToHg19Norm.
	 */
	public static HashMap<String, Double> hmDistToHg19Norm = new HashMap<String, Double>();
	/**
	 * UTR id (the length file key with "/hg19" removed) to its hg19 length, kept as text; it is
	 * parsed where used, for normalizedCount and the length bins, and printed verbatim as the
	 * second output column.
	 */
	public static HashMap<String, String> hmHg19Lengths = new HashMap<String, String>();
	/**
	 * Every key of the length file, such as "U1/MR", to its length as an int; looked up as UTR +
	 * "/" + the second name of a pair to pick that pair's length bin.
	 */
	public static HashMap<String, Integer> hmLengthsAncestors = new HashMap<String, Integer>();
	/**
	 * Key built from column 4 + "/hg19_" + column 6 of hg19_refSeqAllUTRs.txt, mapped to the rows
	 * with that key in file order; the order matters because site positions are found by adding
	 * row lengths in sequence.
	 */
	public static HashMap<String, ArrayList<String>> hmRefSeq= new HashMap<String, ArrayList<String>>();
	/**
	 * UTR ids listed for the current miRNA in DBs.txt; only key presence is read, to set the class
	 * column and to split UTRs into the DB and other groups for the posterior.
	 */
	public static HashMap<String, String> hmDBs= new HashMap<String, String>();
	/**
	 * The keys are the chromosome, then the five-digit bin key, then one flag byte per offset
	 * 0..9999; a 1 marks a position inside a conserved element. Unlike most maps here, it is not
	 * recreated by createBigCSVtable, and neither is hmRefSeq, so a second call adds to what the
	 * first loaded.
	 */
	public static HashMap<String, HashMap<String, byte[]>> hmCons= new HashMap<String, HashMap<String, byte[]>>(); 
	
	/**
	 * Pairs written as "first-second", 68 after prepareLists; the first part is used as anc and
	 * the second as desc, and the list order fixes the order of both log blocks, which must match
	 * titles_length_alanc and titles_block_alanc.
	 */
	public static ArrayList<String> albranches = new ArrayList<String>();
	/**
	 * Inverse of hmSpeciesSI: column index to name, used to walk the count fields of
	 * ML_total_count in index order.
	 */
	public static HashMap<Integer, String> hmSpeciesIS= new HashMap<Integer, String>();
	public static HashMap<String, Integer> hmSpeciesSI= new HashMap<String, Integer>();
	
	/**
	 * When true, createBigCSVtable prints its input and output file names and a progress line
	 * before writing.
	 */
	public static boolean debug=true;
	/**
	 * Minimum score a miranda or mirmark line needs to be kept; createBigCSVtable overwrites it
	 * with 120 or 80 for those predictors, and rnahybrid lines are kept with no threshold at all.
	 */
	public static int scoreThreshold;
	/**
	 * Selects both the line parsing and the file name patterns; for a value other than "miranda",
	 * "mirmark" or "rnahybrid" the input file name stays empty and no line is read.
	 */
	public static String predictor="";
	/**
	 * Prefixed to both the prediction input path and the big table output path.
	 */
	public static String predictorFolder="";// has to end with / , e.g "./newPred/"  
	public static String Datafolder="";// has to end with / , e.g "./files/" 
	
    /**
     * Expects three arguments: the name that selects the prediction file and the DBs.txt rows, a
     * threshold, and the predictor. The predictor is stored first because createBigCSVtable reads
     * the static field, not a parameter.
     */
    public static void main(String[] args) {
		predictor=args[2];
		// Parsed for every predictor, so a non-integer value stops the run even when the predictor
		// later replaces it.
		scoreThreshold = Integer.valueOf(args[1]);
		
		System.out.println("Execution miRancestar for " + args[0] + ", threshold " + scoreThreshold + " in " + predictor);
		String outfile = createBigCSVtable(args[0]);
		
		// Receives the big table's path; only its file name is used for the derived output, so the
		// smaller table is written in the working directory.
		extractfeaturesToNewCSVandCreateModel(new File(outfile), predictor);
	}
	
	
    /**
     * Returns the path of the written big table. Steps run in a fixed order: reset maps, fill them
     * with prepareLists and getData, parse predictions into hmAllPreds, compute per-UTR counts and
     * scores, then pair probabilities, the posterior, and finally one row per UTR. Each later step
     * reads the ML_ maps of earlier ones by UTR key.
     */
    public static String createBigCSVtable (String predictFile)	{
    	df.setMaximumFractionDigits(4);
    	DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(symbols);

		// Recreated before prepareLists refills them; without this, a second call would append the
		// 68 pairs to albranches again and doubled pairs would add extra log columns.
		hmSpecies=new HashMap<String, Integer>();
		hmDistToRoot=new HashMap<String, Double>();
		hmDistToHg19=new HashMap<String, Double>();
		hmDistToHg19Norm=new HashMap<String, Double>();
		hmHg19Lengths=new HashMap<String, String>();
		hmLengthsAncestors=new HashMap<String, Integer>();
		hmDBs=new HashMap<String, String>();
		albranches=new ArrayList<String>();
		hmSpeciesIS=new HashMap<Integer, String>();
		hmSpeciesSI=new HashMap<String, Integer>();
		
		String infilePredictor= "";
		String outfilePredictor="";
		
		if (predictor.equals("miranda")){
			// The miranda threshold is fixed at 120, the same number as in the sc120 input name,
			// whatever was passed in.
			scoreThreshold=120;
		    infilePredictor =predictorFolder + predictFile + ".fasta.miranda.sc120.txt";
		    outfilePredictor = predictorFolder + predictFile + ".miranda.sc" + scoreThreshold + ".csv";
		}
		
		if (predictor.equals("mirmark")){
			// mirmark scores are fractions scaled by 100 below, so 80 keeps lines whose column 5
			// is at least 0.80.
			scoreThreshold=80;
		    infilePredictor = predictorFolder + predictFile + "_mirmark.noPhas.txt";
		    outfilePredictor =  predictorFolder + predictFile + ".mirmark." + scoreThreshold + ".csv";
		}
		
		if (predictor.equals("rnahybrid")){
			// hmTransl maps column 1 of the names file to column 2 and hmTranslInv maps back, so
			// rnahybrid can be started with either form of the name.
			HashMap<String,String> hmTransl = new HashMap<String, String>();
			HashMap<String,String> hmTranslInv = new HashMap<String, String>();
			try {

				// Read from the working directory; a failure is printed and leaves both maps
				// empty, so the lookups below return null and the file names contain "null".
				BufferedReader br = new BufferedReader(new FileReader("hsa.matures_top200.rnahybrid.namesSeq.txt"));
				String line="";
				while (br.ready()){
					line=br.readLine();
					hmTransl.put(line.split("\t")[0],line.split("\t")[1]);
					hmTranslInv.put(line.split("\t")[1],line.split("\t")[0]);
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Names starting with "hsa" are translated to find the input file; other names are the
			// input file stem and are translated back so that the output name and the DBs.txt
			// match in getData use the hsa form.
			if (predictFile.startsWith("hsa")){
				infilePredictor = predictorFolder + hmTransl.get(predictFile)+ ".rnahybrid.txt";
				outfilePredictor = predictorFolder + predictFile + "_rnahybrid.csv";
			}
			else{
				infilePredictor = predictorFolder + predictFile + ".rnahybrid.txt";
				// predictFile is replaced here, so getData receives the translated name, not the
				// argument.
				predictFile=hmTranslInv.get(predictFile);
				outfilePredictor = predictorFolder + predictFile + "_rnahybrid.csv";
			}
		}
		
		
		if (debug){System.out.println("Prepare lists, get data and read "+ infilePredictor);
		System.out.println("outfile:" + outfilePredictor);}
		// prepareLists must come before getData and everything below, as parsing, column placement
		// and pair scoring all go through the maps it fills.
		prepareLists();
		getData(predictFile);
		
		// Header pieces in output column order: 2 id columns, 70 count, 70 max and 70 sum columns,
		// 69 length-binned and 69 unbinned log columns, 9 summary columns and the class, 360
		// columns in all.
		String titles_length= "ID\tlength";
		String titles_splitted= "hg19_count\tpanTro2_count\tgorGor1_count\tponAbe2_count\trheMac2_count\tpapHam1_count\tcalJac1_count\ttarSyr1_count\tmicMur1_count\totoGar1_count\ttupBel1_count\tmm9_count\trn4_count\tdipOrd1_count\tcavPor3_count\tspeTri1_count\toryCun2_count\tochPri2_count\tvicPac1_count\tturTru1_count\tbosTau4_count\tequCab2_count\tfelCat3_count\tcanFam2_count\tmyoLuc1_count\tpteVam1_count\teriEur1_count\tsorAra1_count\tloxAfr3_count\tproCap1_count\techTel1_count\tdasNov2_count\tchoHof1_count\tmonDom5_count\tmacEug1_count\tHP_count\tHPG_count\tHPGP_count\tHPGPRP_count\tHPGPRPC_count\tHPGPRPCT_count\tHPGPRPCTMO_count\tHPGPRPCTMOT_count\tHPGPRPCTMOTMRDCSOO_count\tHPGPRPCTMOTMRDCSOOVTBEFCMPES_count\tHPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC_count\tHPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDCMM_count\tRP_count\tMO_count\tMR_count\tMRD_count\tMRDC_count\tMRDCS_count\tOO_count\tMRDCSOO_count\tTB_count\tVTB_count\tFC_count\tEFC_count\tMP_count\tEFCMP_count\tVTBEFCMP_count\tES_count\tVTBEFCMPES_count\tLP_count\tLPE_count\tDC_count\tLPEDC_count\tMM_count\ttotal_count";
		String titles_max= "hg19_max\tpanTro2_max\tgorGor1_max\tponAbe2_max\trheMac2_max\tpapHam1_max\tcalJac1_max\ttarSyr1_max\tmicMur1_max\totoGar1_max\ttupBel1_max\tmm9_max\trn4_max\tdipOrd1_max\tcavPor3_max\tspeTri1_max\toryCun2_max\tochPri2_max\tvicPac1_max\tturTru1_max\tbosTau4_max\tequCab2_max\tfelCat3_max\tcanFam2_max\tmyoLuc1_max\tpteVam1_max\teriEur1_max\tsorAra1_max\tloxAfr3_max\tproCap1_max\techTel1_max\tdasNov2_max\tchoHof1_max\tmonDom5_max\tmacEug1_max\tHP_max\tHPG_max\tHPGP_max\tHPGPRP_max\tHPGPRPC_max\tHPGPRPCT_max\tHPGPRPCTMO_max\tHPGPRPCTMOT_max\tHPGPRPCTMOTMRDCSOO_max\tHPGPRPCTMOTMRDCSOOVTBEFCMPES_max\tHPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC_max\tHPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDCMM_max\tRP_max\tMO_max\tMR_max\tMRD_max\tMRDC_max\tMRDCS_max\tOO_max\tMRDCSOO_max\tTB_max\tVTB_max\tFC_max\tEFC_max\tMP_max\tEFCMP_max\tVTBEFCMP_max\tES_max\tVTBEFCMPES_max\tLP_max\tLPE_max\tDC_max\tLPEDC_max\tMM_max\tMaxOfmax";
		String titles_sum= "hg19_sum\tpanTro2_sum\tgorGor1_sum\tponAbe2_sum\trheMac2_sum\tpapHam1_sum\tcalJac1_sum\ttarSyr1_sum\tmicMur1_sum\totoGar1_sum\ttupBel1_sum\tmm9_sum\trn4_sum\tdipOrd1_sum\tcavPor3_sum\tspeTri1_sum\toryCun2_sum\tochPri2_sum\tvicPac1_sum\tturTru1_sum\tbosTau4_sum\tequCab2_sum\tfelCat3_sum\tcanFam2_sum\tmyoLuc1_sum\tpteVam1_sum\teriEur1_sum\tsorAra1_sum\tloxAfr3_sum\tproCap1_sum\techTel1_sum\tdasNov2_sum\tchoHof1_sum\tmonDom5_sum\tmacEug1_sum\tHP_sum\tHPG_sum\tHPGP_sum\tHPGPRP_sum\tHPGPRPC_sum\tHPGPRPCT_sum\tHPGPRPCTMO_sum\tHPGPRPCTMOT_sum\tHPGPRPCTMOTMRDCSOO_sum\tHPGPRPCTMOTMRDCSOOVTBEFCMPES_sum\tHPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC_sum\tHPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDCMM_sum\tRP_sum\tMO_sum\tMR_sum\tMRD_sum\tMRDC_sum\tMRDCS_sum\tOO_sum\tMRDCSOO_sum\tTB_sum\tVTB_sum\tFC_sum\tEFC_sum\tMP_sum\tEFCMP_sum\tVTBEFCMP_sum\tES_sum\tVTBEFCMPES_sum\tLP_sum\tLPE_sum\tDC_sum\tLPEDC_sum\tMM_sum\ttotal_sum";
		String titles_length_alanc= "HP-hg19_length\tRP-rheMac2_length\tRP-papHam1_length\tMO-micMur1_length\tMO-otoGar1_length\tMR-mm9_length\tMR-rn4_length\tMRD-MR_length\tMRD-dipOrd1_length\tMRDC-MRD_length\tMRDC-cavPor3_length\tMRDCS-MRDC_length\tMRDCS-speTri1_length\tOO-oryCun2_length\tOO-ochPri2_length\tMRDCSOO-MRDCS_length\tMRDCSOO-OO_length\tTB-turTru1_length\tTB-bosTau4_length\tVTB-TB_length\tVTB-vicPac1_length\tFC-felCat3_length\tFC-canFam2_length\tEFC-FC_length\tEFC-equCab2_length\tMP-myoLuc1_length\tMP-pteVam1_length\tEFCMP-EFC_length\tEFCMP-MP_length\tES-eriEur1_length\tES-sorAra1_length\tVTBEFCMP-VTB_length\tVTBEFCMP-EFCMP_length\tVTBEFCMPES-ES_length\tVTBEFCMPES-VTBEFCMP_length\tLP-loxAfr3_length\tLP-proCap1_length\tLPE-LP_length\tLPE-echTel1_length\tDC-dasNov2_length\tDC-choHof1_length\tLPEDC-LPE_length\tLPEDC-DC_length\tMM-monDom5_length\tMM-macEug1_length\tHP-panTro2_length\tHPG-HP_length\tHPG-gorGor1_length\tHPGP-HPG_length\tHPGP-ponAbe2_length\tHPGPRP-HPGP_length\tHPGPRP-RP_length\tHPGPRPC-HPGPRP_length\tHPGPRPC-calJac1_length\tHPGPRPCT-HPGPRPC_length\tHPGPRPCT-tarSyr1_length\tHPGPRPCTMO-HPGPRPCT_length\tHPGPRPCTMO-MO_length\tHPGPRPCTMOT-HPGPRPCTMO_length\tHPGPRPCTMOT-tupBel1_length\tHPGPRPCTMOTMRDCSOO-MRDCSOO_length\tHPGPRPCTMOTMRDCSOO-HPGPRPCTMOT_length\tHPGPRPCTMOTMRDCSOOVTBEFCMPES-VTBEFCMPES_length\tHPGPRPCTMOTMRDCSOOVTBEFCMPES-HPGPRPCTMOTMRDCSOO_length\tHPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC-HPGPRPCTMOTMRDCSOOVTBEFCMPES_length\tHPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC-LPEDC_length\tHPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDCMM-HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC_length\tHPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDCMM-MM_length\tSumLogs_length";				
		String titles_block_alanc= "HP-hg19_nolength\tRP-rheMac2_nolength\tRP-papHam1_nolength\tMO-micMur1_nolength\tMO-otoGar1_nolength\tMR-mm9_nolength\tMR-rn4_nolength\tMRD-MR_nolength\tMRD-dipOrd1_nolength\tMRDC-MRD_nolength\tMRDC-cavPor3_nolength\tMRDCS-MRDC_nolength\tMRDCS-speTri1_nolength\tOO-oryCun2_nolength\tOO-ochPri2_nolength\tMRDCSOO-MRDCS_nolength\tMRDCSOO-OO_nolength\tTB-turTru1_nolength\tTB-bosTau4_nolength\tVTB-TB_nolength\tVTB-vicPac1_nolength\tFC-felCat3_nolength\tFC-canFam2_nolength\tEFC-FC_nolength\tEFC-equCab2_nolength\tMP-myoLuc1_nolength\tMP-pteVam1_nolength\tEFCMP-EFC_nolength\tEFCMP-MP_nolength\tES-eriEur1_nolength\tES-sorAra1_nolength\tVTBEFCMP-VTB_nolength\tVTBEFCMP-EFCMP_nolength\tVTBEFCMPES-ES_nolength\tVTBEFCMPES-VTBEFCMP_nolength\tLP-loxAfr3_nolength\tLP-proCap1_nolength\tLPE-LP_nolength\tLPE-echTel1_nolength\tDC-dasNov2_nolength\tDC-choHof1_nolength\tLPEDC-LPE_nolength\tLPEDC-DC_nolength\tMM-monDom5_nolength\tMM-macEug1_nolength\tHP-panTro2_nolength\tHPG-HP_nolength\tHPG-gorGor1_nolength\tHPGP-HPG_nolength\tHPGP-ponAbe2_nolength\tHPGPRP-HPGP_nolength\tHPGPRP-RP_nolength\tHPGPRPC-HPGPRP_nolength\tHPGPRPC-calJac1_nolength\tHPGPRPCT-HPGPRPC_nolength\tHPGPRPCT-tarSyr1_nolength\tHPGPRPCTMO-HPGPRPCT_nolength\tHPGPRPCTMO-MO_nolength\tHPGPRPCTMOT-HPGPRPCTMO_nolength\tHPGPRPCTMOT-tupBel1_nolength\tHPGPRPCTMOTMRDCSOO-MRDCSOO_nolength\tHPGPRPCTMOTMRDCSOO-HPGPRPCTMOT_nolength\tHPGPRPCTMOTMRDCSOOVTBEFCMPES-VTBEFCMPES_nolength\tHPGPRPCTMOTMRDCSOOVTBEFCMPES-HPGPRPCTMOTMRDCSOO_nolength\tHPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC-HPGPRPCTMOTMRDCSOOVTBEFCMPES_nolength\tHPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC-LPEDC_nolength\tHPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDCMM-HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC_nolength\tHPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDCMM-MM_nolength\tSumLogs_nolength";


		// Names the nine summary columns in the order rows are printed: weighted total, count per
		// length, posterior, hg19 max and sum, then not-conserved and conserved max and sum.
		String csvtitles= "totalcounts_DistToHg19Norm\tnormalizedCount\tscoreWithLengthPostProb\t" + predictor + "Hg19max\t" + predictor + "Hg19Sum\t" + predictor + "Hg19maxNoCons\t"  + predictor + "Hg19SumNoCons\t"  + predictor + "Hg19maxConsOnly\t"  + predictor + "Hg19SumConsOnly";
		
		
		//predictions of each UTR in an array list
		HashMap<String, ArrayList<String>> hmAllPreds=new HashMap<String, ArrayList<String>>();
		
		// Any exception, such as a line with too few fields, ends reading at that line but keeps
		// the predictions collected so far; the rest of the method runs on those.
		try {
			BufferedReader br = new BufferedReader(new FileReader(infilePredictor));
			String line="";
			while (br.ready()){
				line=br.readLine();
				if (predictor.equals("miranda")){
					// miranda lines are tab separated: column 0 miRNA, column 1
					// "UTR/species_suffix", column 2 score, columns 6 and 7 start and end. For
					// example "U1/hg19_2" with score "145.00" gives UTR U1, species hg19 and
					// suffix 2, and the line is kept because 145 >= 120.
					String[] inst = line.split("\t");
						String Mirna= inst[0];
						String UTR= inst[1].split("/")[0];
						String spec= inst[1].split("/")[1].split("_")[0];
						// Only the part before "." is parsed, so "145.99" counts as 145.
						int score= Integer.valueOf(inst[2].split("\\.")[0]);
						String targetSuffix= inst[1].split("/")[1].split("_")[1];
						String start= inst[6];
						String end= inst[7];
						// Every predictor builds the same seven tab fields: miRNA, UTR, species,
						// score, start, end and suffix; the per-UTR loop below reads them by index
						// 2 to 6.
						String restOfLine= Mirna + "\t"+  UTR + "\t"+ spec + "\t" + score + "\t" + start + "\t" + end + "\t" + targetSuffix;
					if (score>= scoreThreshold){
					if(hmAllPreds.containsKey(UTR)){
						hmAllPreds.get(UTR).add(restOfLine);
					}
					else {
						ArrayList<String> pr= new ArrayList<String>();
						pr.add(restOfLine);
						hmAllPreds.put(UTR,pr);
					}
				}
				}
			
		if (predictor.equals("mirmark")){

		// mirmark lines have column 0 miRNA, 1 "UTR/species_suffix", 2 start, 3 end and 5 a
		// fractional score.
		String Mirna= line.split("\t")[0];
		String UTR= line.split("\t")[1].split("/")[0];
		String start = line.split("\t")[2];
		String end = line.split("\t")[3];
		String targetSuffix= line.split("\t")[1].split("/")[1].split("_")[1];
		String spec= line.split("\t")[1].split("/")[1].split("_")[0];
		// Scaled and truncated: 0.857 becomes 85 and passes the threshold of 80, while 0.799
		// becomes 79 and is dropped.
		int score= (int) (Double.valueOf(line.split("\t")[5])*100);
		String restOfLine= Mirna + "\t"+  UTR + "\t"+ spec + "\t" + score + "\t" + start + "\t" + end + "\t" + targetSuffix;
		
		if (score>= scoreThreshold){
				// Each UTR keeps at most 10000 mirmark predictions; further lines for a full UTR
				// match neither branch and are dropped.
				if(hmAllPreds.containsKey(UTR) && hmAllPreds.get(UTR).size()<10000){
				  hmAllPreds.get(UTR).add(restOfLine);
				}
				else if(!hmAllPreds.containsKey(UTR)){
					ArrayList<String> pr= new ArrayList<String>();
					pr.add(restOfLine);
					hmAllPreds.put(UTR,pr);
				}
			
		}
		}
			if (predictor.equals("rnahybrid")){

				// rnahybrid lines are colon separated: field 0 "UTR/species_suffix", field 3 a
				// length, field 5 a value and field 6 the start; the miRNA is the name passed in,
				// not a field.
				String[] inst= line.split(":");
				String Mirna= predictFile;
				String UTR= inst[0].split("/")[0];
				String targetSuffix= inst[0].split("/")[1].split("_")[1];
				String spec= inst[0].split("/")[1].split("_")[0];
				// Stored as 1 minus field 5, so a field of -25.3 becomes 26.3 and lower field
				// values give higher scores; none of these lines are filtered by a threshold.
				double energy = 1 - Double.valueOf(inst[5]);
				
				//the end is computed as the reported position plus the reported length
				String start = inst[6];
				// For example start 120 and length 22 give end 142.
				String end = String.valueOf(Integer.valueOf(inst[6]) + Integer.valueOf(inst[3]));
				
				String restOfLine= Mirna + "\t"+  UTR + "\t" + spec + "\t" + energy + "\t" + start + "\t" + end + "\t" + targetSuffix;
				
						if(hmAllPreds.containsKey(UTR)){
							hmAllPreds.get(UTR).add(restOfLine);
						}
						else{
						ArrayList<String> pr= new ArrayList<String>();
						pr.add(restOfLine);
						hmAllPreds.put(UTR,pr);
						}
			}
			}
			br.close();
		}
		catch(Exception e){e.printStackTrace();}

		ArrayList<String> UTRsToPredict= new ArrayList<String>();
		for (String UTR: hmAllPreds.keySet()){
			UTRsToPredict.add(UTR);
		}
		// Sorted so that rows are written and every per-UTR pass runs in one fixed id order;
		// hmSpeciesCounts later relies on all passes using this same order.
		Collections.sort(UTRsToPredict);
		
		// Each ML_ map holds one text fragment per UTR, ready to be joined into the output row;
		// later steps split ML_total_count again to get the counts back.
		HashMap<String, String> ML_total_count= new HashMap<String, String>();
		HashMap<String, String> ML_countsDistToHg19Norm= new HashMap<String, String>();
		HashMap<String, String> ML_max= new HashMap<String, String>();
		HashMap<String, String> ML_total_sum= new HashMap<String, String>();
		HashMap<String, String> ML_alancestarLength= new HashMap<String, String>();
		HashMap<String, String> ML_alancestarNoLength= new HashMap<String, String>();
		HashMap<String, String> ML_sumLogsLength= new HashMap<String, String>();
		HashMap<String, String> ML_sumLogsNoLength= new HashMap<String, String>();
		HashMap<String, String> ML_hg19Max= new HashMap<String, String>();
		HashMap<String, String> ML_hg19Sum= new HashMap<String, String>();
		HashMap<String, String> ML_hg19MaxConserved= new HashMap<String, String>();
		HashMap<String, String> ML_hg19SumConserved= new HashMap<String, String>();
		HashMap<String, String> ML_hg19MaxNotConserved= new HashMap<String, String>();
		HashMap<String, String> ML_hg19SumNotConserved= new HashMap<String, String>();
		HashMap<String, String> ML_total_count_only= new HashMap<String, String>();
		HashMap<String, String> ML_total_count_normalized= new HashMap<String, String>();
		HashMap<String, String> ML_normalizedCount= new HashMap<String, String>();
		HashMap<String, String> ML_postProb= new HashMap<String, String>();
		
		for ( String UTR:  UTRsToPredict){
			// One slot per hmSpecies index; names with no prediction for this UTR stay 0.
			int[] counts= new int[69];
			double[] dists= new double [69]; 
			double[] scoresMax= new double [69];
			double[] scoresSum= new double [69];
			
		    HashMap<String,Integer> hmCounts = new HashMap<String, Integer>();
		    HashMap<String,Double> hmMaxScores = new HashMap<String, Double>();
		    HashMap<String,Double> hmSumScores = new HashMap<String, Double>();
		    
		    // These four accumulate only over hg19 sites, split by whether any tested offset of
		    // the site is marked in hmCons.
		    double maxConserved = 0;
		    double sumConserved = 0;
		    double maxNotConserved = 0;
		    double sumNotCons = 0;
				for (String pred: hmAllPreds.get(UTR)){
					String spec = pred.split("\t")[2];
					
					// Parsed as double because rnahybrid stores a fractional value; miranda and
					// mirmark scores are whole numbers.
					double score = Double.valueOf(pred.split("\t")[3]);
					
					// Per name: site count, highest score and score sum; the first site of a name
					// sets all three.
					if(hmCounts.containsKey(spec)){
						hmCounts.put(spec, hmCounts.get(spec)+1);
						}
						else{
						hmCounts.put(spec, 1);
						}
					
					if(hmMaxScores.containsKey(spec)){
						if (score>hmMaxScores.get(spec)) hmMaxScores.put(spec, score);
						}
						else{
						hmMaxScores.put(spec, score);
						}
					
					if(hmSumScores.containsKey(spec)){
						hmSumScores.put(spec, hmSumScores.get(spec)+score);
						}
						else{
						hmSumScores.put(spec, score);
						}
					
					// Only hg19 sites are mapped to genome positions and tested against the
					// conserved elements.
					if(spec.equals("hg19")){
						int start =Integer.valueOf(pred.split("\t")[4]);
						// End minus start; for rnahybrid this is the reported length, for the
						// others the span between the two columns.
						int length=Integer.valueOf(pred.split("\t")[5]) - start;
						String targetSuffix = pred.split("\t")[6];
						
						boolean MirnaTargetConserved = false;
						
						int seqSoFar=0;
				    	// Rows are walked in the order getData read them. seqSoFar is the running
				    	// total of their lengths (column 5), so that file order fixes which row a
				    	// site falls in. Only that first matching row is tested.
				    	ArrayList<String> al = hmRefSeq.get(UTR + "/hg19_" + targetSuffix);
				    	for (String row:  al){
				    	  String[] inst = row.split("\t");
				    	  String chrom = inst[0];
				    	  int rowStart = Integer.valueOf(inst[2]);
				    	  int rowLength = Integer.valueOf(inst[5]);
				    	  seqSoFar = seqSoFar + rowLength;
				    	  if (start<=seqSoFar){//the site lies within the rows covered so far
				    		  // Example: with row lengths 300 and 500 and row starts 1000 and
				    		  // 5000, a site at 450 passes the first row (450 > 300) and stops at
				    		  // the second (seqSoFar 800), giving 5000 - (800 - 450) = 4650.
				    		  int posAlongTranscript = rowStart - (seqSoFar - start);
				    		  int posAlongTranscriptWithLength = posAlongTranscript + length;
	
				    		  //positions are split into a bin (first five digits) and an offset (last four digits)
				    		  byte[] bytesStart = new byte[9];
				    		  // Digits are right-aligned in nine slots with leading zeros, so
				    		  // 123456789 gives bin "12345" and offset 6789, and 4650 gives bin
				    		  // "00000" and offset 4650; getData keys hmCons the same way, so both
				    		  // sides agree.
				    		  String strPos = posAlongTranscript + "";
				    		  int p=8;
				    		    for (int i =(strPos.length()-1); i>=0; i--){
				    		    	bytesStart[p--] = Byte.parseByte(strPos.charAt(i)+"");
				    		    }
				    		  byte[] bytesEnd = new byte[9];
				    		  strPos = posAlongTranscriptWithLength + "";
				    		  p=8;
				    		  for (int i =(strPos.length()-1); i>=0; i--){
				    			  bytesEnd[p--] = Byte.parseByte(strPos.charAt(i)+"");
				    		  }
				    		  // Only the start's bin is used; the end contributes just its last
				    		  // four digits.
				    		  String binNumsSTR = bytesStart[0]+""+bytesStart[1]+""+bytesStart[2]+""+bytesStart[3]+""+bytesStart[4]+"";
				    		  int startPosSec = Integer.valueOf(bytesStart[5]+""+bytesStart[6]+""+bytesStart[7]+""+bytesStart[8]+"");
				    		  int endPosSec = Integer.valueOf(bytesEnd[5]+""+bytesEnd[6]+""+bytesEnd[7]+""+bytesEnd[8]+"");			    		  
				    		  // Inclusive, so a site 22 long tests 23 offsets; when the end lies
				    		  // in the next bin its offset is below the start's and no offset is
				    		  // tested.
				    		  for (int i=startPosSec;i<=endPosSec;i++){
				    			  // A chromosome or bin with no conserved elements, or an offset
				    			  // past 9999, throws here and is counted as not conserved.
				    			  try{
				    			  if (hmCons.get(chrom).get(binNumsSTR)[i]==1) MirnaTargetConserved = true;
				    			  } catch(Exception e) {
				    			  }
				    		  }
				    		  break;
				    	  }
				    	}
				    	// A site is conserved if at least one tested offset holds 1; each hg19
				    	// site lands in exactly one group, so sumConserved plus sumNotCons equals
				    	// the hg19 score sum.
				    	if (MirnaTargetConserved) {if (score>maxConserved) maxConserved=score;
						 sumConserved= sumConserved+score;}
				  else {if (score> maxNotConserved) maxNotConserved=score;
						 sumNotCons= sumNotCons+score;					  
				  }
				}
				}
				
				// Moves per-name tallies into the index-ordered arrays; each species code in the
				// predictions must be one of the 69 names in hmSpecies, or the lookup throws and
				// the run stops.
				for (String spec: hmCounts.keySet()){
					int index = hmSpecies.get(spec);
					counts[index] = hmCounts.get(spec);
					scoresMax[index] = hmMaxScores.get(spec);
					scoresSum[index] = hmSumScores.get(spec);
				}
				//weight each count by the normalized distance of the species to hg19
				for (int i=0; i<counts.length; i++){
					// Example: 3 sites in panTro2 give 3 * 0.984586 = 2.953758.
					double distNorm = hmDistToHg19Norm.get(hmSpeciesIS.get(i));
					dists[i] = counts[i]*distNorm;
				}
				
				// One pass builds the four tab-joined strings and their totals; maxOfMax starts at
				// 0, so it stays 0 when no score is above 0.
				String countsSTR="";
				String distsSTR="";
				String maxSTR="";
				String sumSTR="";
				int totalCount=0;
				double totalDist=0;
				double maxOfMax=0;
				// Declared int and truncated after each addition, so sums of 10.7 and 5.6 give 10
				// and then 15, not 16.3.
				int totalSum=0;
				for (int i=0; i<counts.length; i++){
					countsSTR = countsSTR + counts[i] + "\t";
					distsSTR = distsSTR + dists[i] + "\t";
					totalCount += counts[i];
					totalDist += dists[i];
					maxSTR = maxSTR + scoresMax[i] + "\t";
					if (scoresMax[i]>maxOfMax) maxOfMax=scoresMax[i];
					sumSTR = sumSTR + scoresSum[i] + "\t";
					totalSum = (int) (totalSum + scoresSum[i]);
				}
				// Drops the trailing tab left by the loop above.
				countsSTR = countsSTR.substring(0, countsSTR.length()-1);
				maxSTR = maxSTR.substring(0, maxSTR.length()-1);
				sumSTR = sumSTR.substring(0, sumSTR.length()-1);
				distsSTR = distsSTR.substring(0, distsSTR.length()-1);
				
				// Counts plus their total, 70 fields whose positions equal the hmSpecies indices;
				// later passes split this string and rely on those positions.
				ML_total_count.put(UTR, countsSTR + "\t" + totalCount);
				ML_countsDistToHg19Norm.put(UTR, distsSTR + "\t" + totalDist);
				ML_total_count_only.put(UTR, totalCount + "");
				ML_total_count_normalized.put(UTR, totalDist + "");
				// Sites per position of hg19 length, e.g. 6 sites over a length of 1200 give
				// 0.005; the UTR needs an hg19 length entry or parsing fails.
				double normalizedCount = totalCount / Double.valueOf(hmHg19Lengths.get(UTR));
				ML_normalizedCount.put(UTR, normalizedCount + "");
				ML_max.put(UTR, maxSTR + "\t" + maxOfMax);
				// Index 0 is hg19, so these two are its max and sum.
				ML_hg19Max.put(UTR, scoresMax[0] + "");
				ML_hg19MaxConserved.put(UTR, maxConserved + "");
				ML_hg19SumConserved.put(UTR, sumConserved + "");
				ML_hg19MaxNotConserved.put(UTR, maxNotConserved + "");
				ML_hg19SumNotConserved.put(UTR, sumNotCons + "");
				ML_total_sum.put(UTR, sumSTR + "\t" + totalSum);
				ML_hg19Sum.put(UTR, scoresSum[0] + "");
				}
		
		//length bins
		String[] lengthBins = {"0-199", "200-299", "300-399", "400-499", "500-599", "600-699", "700-799", "800-899", "900-999",
				"1000-1149", "1150-1299", "1300-1449", "1450-1599", "1600-1749", "1750-1899", "1900-2099", "2100-2299",
				"2300-2599", "2600-2899", "2900-3299", "3300-3899", "3900-4699", "4700-6099", "6100-30000"};
		// Same 24 starts in the same order as the label ranges above, whose upper bounds are
		// inclusive; a start's position here is its bin index, and together the bins cover lengths
		// 0 to 30000 and nothing above.
		short[] lengthBinStarts = {0, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1150, 1300, 1450, 1600, 1750, 1900, 2100, 2300,
				2600, 2900, 3300, 3900, 4700, 6100};
		// Maps each length 0..30000 to its bin start, e.g. 1234 to 1150; a length with no entry
		// makes the later unboxing throw.
		HashMap<Short, Short> hmLengthToBin = new HashMap<Short, Short>();
		for (String bin: lengthBins){
			short binStart = Short.valueOf(bin.split("-")[0]);
			short binEnd = Short.valueOf(bin.split("-")[1]);
			for (short l=binStart; l<=binEnd; l++){
				hmLengthToBin.put(l, binStart);
			}
		}
		// Bin start to bin index 0..23, used to index the DB and other length arrays and
		// postProbs.
		HashMap<Short, Short> hmBinIndex = new HashMap<Short, Short>();
		for (short b=0; b<lengthBinStarts.length; b++){
			hmBinIndex.put(lengthBinStarts[b], b);
		}
		
		//maximum count per species over all UTRs
		HashMap<String, Integer> hmMaxCounts = new HashMap<String, Integer>();
		for (String UTR: UTRsToPredict){
			String[] inst = ML_total_count.get(UTR).split("\t");
			// inst.length-1 skips the trailing total field, so i runs over the 69 name indices.
			for (int i=0; i<inst.length-1; i++){
				String spec = hmSpeciesIS.get(i);
				if (hmMaxCounts.containsKey(spec)){
					int maxCount = hmMaxCounts.get(spec);
					if (Integer.valueOf(inst[i]) > maxCount) maxCount = Integer.valueOf(inst[i]);
					hmMaxCounts.put(spec, maxCount);
				}
				else{
					hmMaxCounts.put(spec, Integer.valueOf(inst[i]));
				}
			}
		}
		
		//per branch and length bin: probability of keeping at least a number of sites in the descendant
		HashMap<String, HashMap<Short, double[][]>> hmBranchProbsLength = new HashMap<String, HashMap<Short, double[][]>>();
		// For each pair, UTRs are grouped by the length bin of the second name's length, and
		// within a bin a matrix counts how many UTRs show each combination of first count and
		// second count.
		for (String branch: albranches){
			String anc = branch.split("-")[0];
			String desc = branch.split("-")[1];
			HashMap<Short, short[][]> hmPairCounts = new HashMap<Short, short[][]>();
			for (String UTR: UTRsToPredict){
				String[] inst = ML_total_count.get(UTR).split("\t");
				// Fields of ML_total_count are indexed through hmSpeciesSI, which must equal the
				// hmSpecies index used to fill them.
				short ancCount = Short.valueOf(inst[hmSpeciesSI.get(anc)]);
				short descCount = Short.valueOf(inst[hmSpeciesSI.get(desc)]);
				int length = 0;
				try{
					// A missing key throws on unboxing and leaves length 0, which puts the UTR in
					// the 0-199 bin.
					length = hmLengthsAncestors.get(UTR + "/" + desc);
				} catch(Exception e){}
				short bin = hmLengthToBin.get((short) length);
				if (hmPairCounts.containsKey(bin)){
					hmPairCounts.get(bin)[ancCount][descCount]++;
				}
				else{
					// Dimensions come from the global maxima, so every bin of a pair has the same
					// shape.
					short[][] pairCounts = new short[hmMaxCounts.get(anc)+1][hmMaxCounts.get(desc)+1];
					pairCounts[ancCount][descCount]++;
					hmPairCounts.put(bin, pairCounts);
				}
			}
			HashMap<Short, double[][]> hmProbs = new HashMap<Short, double[][]>();
			for (short binStart: lengthBinStarts){
				short[][] pairCounts = hmPairCounts.get(binStart);
				// Bins with no UTR get an all-zero matrix, which yields all-zero probabilities.
				if (pairCounts == null){
					pairCounts = new short[hmMaxCounts.get(anc)+1][hmMaxCounts.get(desc)+1];
				}
				// probs[a][d] is the share of UTRs with first count a whose second count is at
				// least d. Example row a=2 with 1, 3 and 4 UTRs at d=0, 1, 2: rowTotal 8,
				// cumulative 8, 7, 4, probs 1.0, 0.875, 0.5.
				double[][] probs = new double[hmMaxCounts.get(anc)+1][hmMaxCounts.get(desc)+1];
				for (int a=0; a<=hmMaxCounts.get(anc); a++){
					int rowTotal = 0;
					for (int d=0; d<=hmMaxCounts.get(desc); d++){
						rowTotal += pairCounts[a][d];
					}
					int[] cumulative = new int[hmMaxCounts.get(desc)+1];
					// Summed from the highest count down, so cumulative[d] counts every UTR with
					// second count d or more.
					for (int d=hmMaxCounts.get(desc); d>=0; d--){
						if (d==hmMaxCounts.get(desc)) cumulative[d] = pairCounts[a][d];
						else cumulative[d] = cumulative[d+1] + pairCounts[a][d];
					}
					for (int d=0; d<=hmMaxCounts.get(desc); d++){
						// Rows with no UTR stay 0 without dividing by a zero rowTotal.
						if (cumulative[d]!=0) probs[a][d] = (double) cumulative[d]/rowTotal;
						else probs[a][d] = 0;
					}
				}
				hmProbs.put(binStart, probs);
			}
			hmBranchProbsLength.put(branch, hmProbs);
		}
		
		// Scores each UTR by the pair probabilities of its own counts, looked up in the bin of its
		// length.
		for (String UTR: UTRsToPredict){
			String[] inst = ML_total_count.get(UTR).split("\t");
			ArrayList<Double> logs = new ArrayList<Double>();
			for (String branch: albranches){
				String anc = branch.split("-")[0];
				String desc = branch.split("-")[1];
				int ancIndex = hmSpeciesSI.get(anc);
				int descIndex = hmSpeciesSI.get(desc);
				short ancCount = Short.valueOf(inst[ancIndex]);
				short descCount = Short.valueOf(inst[descIndex]);
				int length = 0;
				try{
					length = hmLengthsAncestors.get(UTR + "/" + desc);
				} catch(Exception e){}
				short bin = hmLengthToBin.get((short) length);
				double[][] probs = hmBranchProbsLength.get(branch).get(bin);
				// Second counts above the first are capped, so a gain of sites is scored like full
				// retention: first count 2 and second 4 use cell [2][2].
				if (descCount > ancCount) descCount = ancCount;
				double log = Math.log(probs[ancCount][descCount]);
				// A zero probability gives -Infinity, which is replaced by 0, so that pair adds
				// nothing to the sum.
				if (String.valueOf(log).contains("Infinity")) log = 0;
				logs.add(log);
			}
			String logsSTR = "";
			for (Double log: logs){
				logsSTR = logsSTR + df.format(log) + "\t";
			}
			logsSTR = logsSTR.substring(0, logsSTR.length()-1);
			double sumLogs = 0;
			for (Double log: logs){
				sumLogs += log;
			}
			// Negated so the total is never negative, since every log is at most 0. Example: ln
			// 0.5 + ln 0.875 = -0.8267, giving 0.8267.
			double minusSumLogs = -sumLogs;
			ML_alancestarLength.put(UTR, logsSTR + "\t" + df.format(minusSumLogs));
			// This formatted text, not the double, is what the score bins below are chosen from.
			ML_sumLogsLength.put(UTR, df.format(minusSumLogs));
		}
		
		//length distribution of DB UTRs and of the others
		short[] dbLengthCounts = new short[lengthBinStarts.length];
		// Counts UTRs per hg19 length bin, split by membership in hmDBs; each array is then turned
		// into fractions of its group.
		short[] otherLengthCounts = new short[lengthBinStarts.length];
		double[] dbLengthProbs = new double[lengthBinStarts.length];
		double[] otherLengthProbs = new double[lengthBinStarts.length];
		int otherTotal = 0;
		int dbTotal = 0;
		for (String UTR: UTRsToPredict){
			// Looks up the UTR's hg19 length, then its bin start, then the bin index.
			short lengthBin = hmBinIndex.get(hmLengthToBin.get((short) Integer.valueOf(hmHg19Lengths.get(UTR)).intValue()));
			if (hmDBs.containsKey(UTR)){
				dbLengthCounts[lengthBin]++;
				dbTotal++;
			}
			else{
				otherLengthCounts[lengthBin]++;
				otherTotal++;
			}
		}
		for (int b=0; b<lengthBinStarts.length; b++){
			// When a group is empty its total is 0 and its fractions become NaN, which carries
			// into postProbs.
			dbLengthProbs[b] = (double) dbLengthCounts[b]/dbTotal;
			otherLengthProbs[b] = (double) otherLengthCounts[b]/otherTotal;
		}
		
		//score bins
		String[] scoreBins = {"0", "0.5", "1", "2", "3", "6", "9", "12", "15", "18", "21", "24", "27", "30", "33", "36", "39",
				"42", "45", "48", "51", "54", "57", "60"};
		// The bin labels double as lookup keys: "0" and "0.5" cover scores below 1, "1" and "2"
		// each cover one integer, and from "3" on each bin covers its start and the integers below
		// the next start.
		HashMap<String, Short> hmScoreBin = new HashMap<String, Short>();
		for (short b=0; b<scoreBins.length; b++){
			hmScoreBin.put(scoreBins[b], b);
		}
		// "0.1" to "0.4" go to bin 0 and "0.6" to "0.9" to bin 1, which already holds "0.5"; the
		// loop below fills the integers between starts, e.g. 7 and 8 go to the "6" bin.
		hmScoreBin.put("0.1", (short) 0);
		hmScoreBin.put("0.2", (short) 0);
		hmScoreBin.put("0.3", (short) 0);
		hmScoreBin.put("0.4", (short) 0);
		hmScoreBin.put("0.6", (short) 1);
		hmScoreBin.put("0.7", (short) 1);
		hmScoreBin.put("0.8", (short) 1);
		hmScoreBin.put("0.9", (short) 1);
		for (int b=2; b<scoreBins.length-1; b++){
			int binStart = Integer.valueOf(scoreBins[b]);
			int binEnd = Integer.valueOf(scoreBins[b+1]);
			for (int s=binStart+1; s<binEnd; s++){
				hmScoreBin.put(s + "", (short) b);
			}
		}
		
		short[] dbScoreCounts = new short[scoreBins.length];
		short[] otherScoreCounts = new short[scoreBins.length];
		double[] dbScoreProbs = new double[scoreBins.length];
		double[] otherScoreProbs = new double[scoreBins.length];
		int otherScoreTotal = 0;
		int dbScoreTotal = 0;
		for (String UTR: UTRsToPredict){
			String sumLogs = ML_sumLogsLength.get(UTR);
			String scoreKey;
			// Key from the formatted text: zero, "-0" and values under 0.1 become "0"; values
			// under 1 keep three characters, e.g. "0.4731" gives "0.4"; larger values keep the
			// part before ".", e.g. "7.12" gives "7".
			if (!sumLogs.trim().equals("0") && !sumLogs.trim().equals("-0") && !sumLogs.trim().startsWith("0.0")){
				if (sumLogs.startsWith("0.")){
					scoreKey = sumLogs.substring(0, 3);
				}
				else{
					try{
						scoreKey = sumLogs.substring(0, sumLogs.indexOf("."));
					} catch(Exception e){
						// Whole numbers are formatted without a ".", so substring(0, -1) throws
						// and the full text, e.g. "12", becomes the key.
						scoreKey = sumLogs.trim();
					}
				}
			}
			else{
				scoreKey = "0";
			}
			short scoreBin;
			// Keys not in the map, such as "75", fall into the last bin, labelled "60".
			if (hmScoreBin.containsKey(scoreKey)) scoreBin = hmScoreBin.get(scoreKey);
			else scoreBin = (short) (scoreBins.length-1);
			if (hmDBs.containsKey(UTR)){
				dbScoreCounts[scoreBin]++;
				dbScoreTotal++;
			}
			else{
				otherScoreCounts[scoreBin]++;
				otherScoreTotal++;
			}
		}
		// Fractions per score bin within each group, with the same NaN result for an empty group.
		for (int b=0; b<scoreBins.length; b++){
			dbScoreProbs[b] = (double) dbScoreCounts[b]/dbScoreTotal;
			otherScoreProbs[b] = (double) otherScoreCounts[b]/otherScoreTotal;
		}
		// Every sorted UTR was counted once, so dbScoreTotal/total is the share of DB UTRs used as
		// the prior.
		int total = dbScoreTotal + otherScoreTotal;
		
		//posterior probability of being a DB UTR given the score bin and the length bin
		double[][] postProbs = new double[scoreBins.length][lengthBins.length];
		for (int s=0; s<scoreBins.length; s++){
			for (int l=0; l<lengthBins.length; l++){
				// Example: DB fractions 0.2 and 0.1 with prior 0.05 give 0.001; other fractions
				// 0.1 and 0.05 with 0.95 give 0.00475; the posterior is 0.001/0.00575 = 0.1739. A
				// cell where both terms are 0 gives NaN.
				postProbs[s][l] = dbLengthProbs[l]*dbScoreProbs[s]*((double) dbScoreTotal/total)
						/ (dbLengthProbs[l]*dbScoreProbs[s]*((double) dbScoreTotal/total) + otherLengthProbs[l]*otherScoreProbs[s]*(((double) total - dbScoreTotal)/total));
			}
		}
		
		for (String UTR: UTRsToPredict){
			// Repeats the key choice of the loop above, so each UTR reads the score bin it was
			// counted in.
			String sumLogs = ML_sumLogsLength.get(UTR);
			String scoreKey;
			if (!sumLogs.trim().equals("0") && !sumLogs.trim().equals("-0") && !sumLogs.trim().startsWith("0.0")){
				if (sumLogs.startsWith("0.")){
					scoreKey = sumLogs.substring(0, 3);
				}
				else{
					try{
						scoreKey = sumLogs.substring(0, sumLogs.indexOf("."));
					} catch(Exception e){
						scoreKey = sumLogs;
					}
				}
			}
			else{
				scoreKey = "0";
			}
			short scoreBin;
			if (hmScoreBin.containsKey(scoreKey)) scoreBin = hmScoreBin.get(scoreKey);
			else scoreBin = (short) (scoreBins.length-1);
			short lengthBin = hmBinIndex.get(hmLengthToBin.get((short) Integer.valueOf(hmHg19Lengths.get(UTR)).intValue()));
			//a tiny random offset is added to the posterior
			double postProb = postProbs[scoreBin][lengthBin] + (100 + (int) (Math.random()*3000))/1E09;
			ML_postProb.put(UTR, postProb + "");
		}
		
		//per branch without length bins
		HashMap<String, double[][]> hmBranchProbs = new HashMap<String, double[][]>();
		// Per name, its counts listed in UTRsToPredict order, so index i of any two lists belongs
		// to the same UTR.
		HashMap<String, ArrayList<Integer>> hmSpeciesCounts = new HashMap<String, ArrayList<Integer>>();
		for (String UTR: UTRsToPredict){
			String[] inst = ML_total_count.get(UTR).split("\t");
			for (int i=0; i<inst.length-1; i++){
				String spec = hmSpeciesIS.get(i);
				if (hmSpeciesCounts.containsKey(spec)){
					hmSpeciesCounts.get(spec).add(Integer.valueOf(inst[i]));
				}
				else{
					ArrayList<Integer> speciesCounts = new ArrayList<Integer>();
					speciesCounts.add(Integer.valueOf(inst[i]));
					hmSpeciesCounts.put(spec, speciesCounts);
				}
			}
		}
		for (String branch: albranches){
			String anc = branch.split("-")[0];
			String desc = branch.split("-")[1];
			// Same probability construction as the length-binned version, but one matrix per pair
			// over all UTRs.
			int[][] pairCounts = new int[hmMaxCounts.get(anc)+1][hmMaxCounts.get(desc)+1];
			ArrayList<Integer> ancCounts = hmSpeciesCounts.get(anc);
			ArrayList<Integer> descCounts = hmSpeciesCounts.get(desc);
			for (int i=0; i<ancCounts.size(); i++){
				pairCounts[ancCounts.get(i)][descCounts.get(i)]++;
			}
			double[][] probs = new double[hmMaxCounts.get(anc)+1][hmMaxCounts.get(desc)+1];
			for (int a=0; a<=hmMaxCounts.get(anc); a++){
				int rowTotal = 0;
				for (int d=0; d<=hmMaxCounts.get(desc); d++){
					rowTotal += pairCounts[a][d];
				}
				int[] cumulative = new int[hmMaxCounts.get(desc)+1];
				for (int d=hmMaxCounts.get(desc); d>=0; d--){
					if (d==hmMaxCounts.get(desc)) cumulative[d] = pairCounts[a][d];
					else cumulative[d] = cumulative[d+1] + pairCounts[a][d];
				}
				for (int d=0; d<=hmMaxCounts.get(desc); d++){
					if (cumulative[d]!=0) probs[a][d] = (double) cumulative[d]/rowTotal;
					else probs[a][d] = 0;
				}
			}
			hmBranchProbs.put(branch, probs);
		}
		
		for (String UTR: UTRsToPredict){
			String[] inst = ML_total_count.get(UTR).split("\t");
			ArrayList<Double> logs = new ArrayList<Double>();
			for (String branch: albranches){
				String anc = branch.split("-")[0];
				String desc = branch.split("-")[1];
				int ancIndex = hmSpeciesSI.get(anc);
				int descIndex = hmSpeciesSI.get(desc);
				int ancCount = Integer.valueOf(inst[ancIndex]);
				int descCount = Integer.valueOf(inst[descIndex]);
				double[][] probs = hmBranchProbs.get(branch);
				if (descCount > ancCount) descCount = ancCount;
				// Same capping of the second count and the same zero handling as in the
				// length-binned scores.
				double log = Math.log(probs[ancCount][descCount]);
				if (String.valueOf(log).contains("Infinity")) log = 0;
				logs.add(log);
			}
			String logsSTR = "";
			for (Double log: logs){
				logsSTR = logsSTR + df.format(log) + "\t";
			}
			logsSTR = logsSTR.substring(0, logsSTR.length()-1);
			double sumLogs = 0;
			for (Double log: logs){
				sumLogs += log;
			}
			double minusSumLogs = -sumLogs;
			ML_alancestarNoLength.put(UTR, logsSTR + "\t" + df.format(minusSumLogs));
			ML_sumLogsNoLength.put(UTR, df.format(minusSumLogs));
		}
		
		try {
			if (debug) System.out.println("Print results");
			// Written under predictorFolder; any failure is printed and the path is still
			// returned, so the next step may read a missing or partial file.
			PrintWriter pw = new PrintWriter(new FileWriter(outfilePredictor));
			pw.print(titles_length + "\t");
			pw.print(titles_splitted + "\t");
			pw.print(titles_max + "\t");
			pw.print(titles_sum + "\t");
			pw.print(titles_length_alanc + "\t");
			pw.print(titles_block_alanc + "\t");
			pw.print(csvtitles + "\t");
			// The header ends with "class", making 360 tab-separated names.
			pw.println("class");
			pw.flush();
			
			for ( String UTR:  UTRsToPredict){
				// Fields follow the header pieces; from ML_total_count_normalized on they fill the
				// nine summary columns.
				pw.print(UTR + "\t" + hmHg19Lengths.get(UTR) +"\t");
				pw.print(ML_total_count.get(UTR) +"\t");
				pw.print(ML_max.get(UTR)+"\t");
				pw.print(ML_total_sum.get(UTR)+"\t");
				pw.print(ML_alancestarLength.get(UTR)+"\t");
				pw.print(ML_alancestarNoLength.get(UTR)+"\t");
				pw.print(ML_total_count_normalized.get(UTR)+"\t");
				pw.print(ML_normalizedCount.get(UTR)+"\t");
				pw.print(ML_postProb.get(UTR)+"\t");
				pw.print(ML_hg19Max.get(UTR)+"\t");
				pw.print(ML_hg19Sum.get(UTR)+"\t");
				pw.print(ML_hg19MaxNotConserved.get(UTR)+"\t");
				pw.print(ML_hg19SumNotConserved.get(UTR)+"\t");
				pw.print(ML_hg19MaxConserved.get(UTR)+"\t");
				pw.print(ML_hg19SumConserved.get(UTR)+"\t");
				// 1 marks a UTR listed for this miRNA in DBs.txt, 0 every other UTR.
				if (hmDBs.containsKey(UTR)) {
					pw.println("1");
				}
				else {
					pw.println("0");
				}
			}
			pw.flush();pw.close();
		}
		catch(Exception e){e.printStackTrace();}
		
		return outfilePredictor;
    }
    
    /**
     * Fills the name and index tables, the 68 pairs and three distance tables, adding without
     * clearing, so createBigCSVtable recreates the maps first. A name's index must agree across
     * hmSpecies, hmSpeciesIS and hmSpeciesSI and with the header column order.
     */
    public static void prepareLists(){
    	// Indices 0-34 are the listed assemblies and 35-68 the combined names; hg19 must stay at 0
    	// because scoresMax[0] and scoresSum[0] are written as its max and sum.
    	hmSpecies.put("hg19",0);
    	hmSpecies.put("panTro2",1);
    	hmSpecies.put("gorGor1",2);
    	hmSpecies.put("ponAbe2",3);
    	hmSpecies.put("rheMac2",4);
    	hmSpecies.put("papHam1",5);
    	hmSpecies.put("calJac1",6);
    	hmSpecies.put("tarSyr1",7);
    	hmSpecies.put("micMur1",8);
    	hmSpecies.put("otoGar1",9);
    	hmSpecies.put("tupBel1",10);
    	hmSpecies.put("mm9",11);
    	hmSpecies.put("rn4",12);
    	hmSpecies.put("dipOrd1",13);
    	hmSpecies.put("cavPor3",14);
    	hmSpecies.put("speTri1",15);
    	hmSpecies.put("oryCun2",16);
    	hmSpecies.put("ochPri2",17);
    	hmSpecies.put("vicPac1",18);
    	hmSpecies.put("turTru1",19);
    	hmSpecies.put("bosTau4",20);
    	hmSpecies.put("equCab2",21);
    	hmSpecies.put("felCat3",22);
    	hmSpecies.put("canFam2",23);
    	hmSpecies.put("myoLuc1",24);
    	hmSpecies.put("pteVam1",25);
    	hmSpecies.put("eriEur1",26);
    	hmSpecies.put("sorAra1",27);
    	hmSpecies.put("loxAfr3",28);
    	hmSpecies.put("proCap1",29);
    	hmSpecies.put("echTel1",30);
    	hmSpecies.put("dasNov2",31);
    	hmSpecies.put("choHof1",32);
    	hmSpecies.put("monDom5",33);
    	hmSpecies.put("macEug1",34);
    	hmSpecies.put("HP",35);
    	hmSpecies.put("HPG",36);
    	hmSpecies.put("HPGP",37);
    	hmSpecies.put("HPGPRP",38);
    	hmSpecies.put("HPGPRPC",39);
    	hmSpecies.put("HPGPRPCT",40);
    	hmSpecies.put("HPGPRPCTMO",41);
    	hmSpecies.put("HPGPRPCTMOT",42);
    	hmSpecies.put("HPGPRPCTMOTMRDCSOO",43);
    	hmSpecies.put("HPGPRPCTMOTMRDCSOOVTBEFCMPES",44);
    	hmSpecies.put("HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC",45);
    	hmSpecies.put("HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDCMM",46);
    	hmSpecies.put("RP",47);
    	hmSpecies.put("MO",48);
    	hmSpecies.put("MR",49);
    	hmSpecies.put("MRD",50);
    	hmSpecies.put("MRDC",51);
    	hmSpecies.put("MRDCS",52);
    	hmSpecies.put("OO",53);
    	hmSpecies.put("MRDCSOO",54);
    	hmSpecies.put("TB",55);
    	hmSpecies.put("VTB",56);
    	hmSpecies.put("FC",57);
    	hmSpecies.put("EFC",58);
    	hmSpecies.put("MP",59);
    	hmSpecies.put("EFCMP",60);
    	hmSpecies.put("VTBEFCMP",61);
    	hmSpecies.put("ES",62);
    	hmSpecies.put("VTBEFCMPES",63);
    	hmSpecies.put("LP",64);
    	hmSpecies.put("LPE",65);
    	hmSpecies.put("DC",66);
    	hmSpecies.put("LPEDC",67);
    	hmSpecies.put("MM",68);
    	
    	//add all the branches
    	albranches.add("HP-hg19");
    	// Pair order here is the column order of both log blocks in the output.
    	albranches.add("RP-rheMac2"); albranches.add("RP-papHam1"); 
    	albranches.add("MO-micMur1"); albranches.add("MO-otoGar1"); 
    	albranches.add("MR-mm9"); albranches.add("MR-rn4");
    	albranches.add("MRD-MR"); albranches.add("MRD-dipOrd1"); 
    	albranches.add("MRDC-MRD"); albranches.add("MRDC-cavPor3"); 
    	albranches.add("MRDCS-MRDC"); albranches.add("MRDCS-speTri1"); 
    	albranches.add("OO-oryCun2"); albranches.add("OO-ochPri2"); 
    	albranches.add("MRDCSOO-MRDCS"); albranches.add("MRDCSOO-OO"); 
    	albranches.add("TB-turTru1"); albranches.add("TB-bosTau4"); 
    	albranches.add("VTB-TB"); albranches.add("VTB-vicPac1"); 
    	albranches.add("FC-felCat3"); albranches.add("FC-canFam2"); 
    	albranches.add("EFC-FC"); albranches.add("EFC-equCab2");
    	albranches.add("MP-myoLuc1"); albranches.add("MP-pteVam1"); 
    	albranches.add("EFCMP-EFC"); albranches.add("EFCMP-MP"); 
    	albranches.add("ES-eriEur1"); albranches.add("ES-sorAra1"); 
    	albranches.add("VTBEFCMP-VTB"); albranches.add("VTBEFCMP-EFCMP");
    	albranches.add("VTBEFCMPES-ES"); albranches.add("VTBEFCMPES-VTBEFCMP");
    	albranches.add("LP-loxAfr3"); albranches.add("LP-proCap1"); 
    	albranches.add("LPE-LP"); albranches.add("LPE-echTel1"); 
    	albranches.add("DC-dasNov2"); albranches.add("DC-choHof1"); 
    	albranches.add("LPEDC-LPE"); albranches.add("LPEDC-DC");
    	albranches.add("MM-monDom5"); albranches.add("MM-macEug1"); 
    	albranches.add("HP-panTro2");  
		albranches.add("HPG-HP");  
    	albranches.add("HPG-gorGor1");
    	albranches.add("HPGP-HPG");
    	albranches.add("HPGP-ponAbe2"); 
    	albranches.add("HPGPRP-HPGP");
    	albranches.add("HPGPRP-RP"); 
    	albranches.add("HPGPRPC-HPGPRP");
    	albranches.add("HPGPRPC-calJac1"); 
    	albranches.add("HPGPRPCT-HPGPRPC");
    	albranches.add("HPGPRPCT-tarSyr1"); 
		albranches.add("HPGPRPCTMO-HPGPRPCT");
    	albranches.add("HPGPRPCTMO-MO"); 
    	albranches.add("HPGPRPCTMOT-HPGPRPCTMO");
    	albranches.add("HPGPRPCTMOT-tupBel1"); 
    	albranches.add("HPGPRPCTMOTMRDCSOO-MRDCSOO");
    	albranches.add("HPGPRPCTMOTMRDCSOO-HPGPRPCTMOT");
    	albranches.add("HPGPRPCTMOTMRDCSOOVTBEFCMPES-VTBEFCMPES");
		albranches.add("HPGPRPCTMOTMRDCSOOVTBEFCMPES-HPGPRPCTMOTMRDCSOO");
    	albranches.add( "HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC-HPGPRPCTMOTMRDCSOOVTBEFCMPES");
    	albranches.add("HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC-LPEDC");
    	albranches.add("HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDCMM-HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC");
		albranches.add("HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDCMM-MM");

    	
		// Exact inverse of the name-to-index pairs; the count fields are read back through it.
		hmSpeciesIS.put(0,"hg19");
    	hmSpeciesIS.put(1,"panTro2");
    	hmSpeciesIS.put(2,"gorGor1");
    	hmSpeciesIS.put(3,"ponAbe2");
    	hmSpeciesIS.put(4,"rheMac2");
    	hmSpeciesIS.put(5,"papHam1");
    	hmSpeciesIS.put(6,"calJac1");
    	hmSpeciesIS.put(7,"tarSyr1");
    	hmSpeciesIS.put(8,"micMur1");
    	hmSpeciesIS.put(9,"otoGar1");
    	hmSpeciesIS.put(10,"tupBel1");
    	hmSpeciesIS.put(11,"mm9");
    	hmSpeciesIS.put(12,"rn4");
    	hmSpeciesIS.put(13,"dipOrd1");
    	hmSpeciesIS.put(14,"cavPor3");
    	hmSpeciesIS.put(15,"speTri1");
    	hmSpeciesIS.put(16,"oryCun2");
    	hmSpeciesIS.put(17,"ochPri2");
    	hmSpeciesIS.put(18,"vicPac1");
    	hmSpeciesIS.put(19,"turTru1");
    	hmSpeciesIS.put(20,"bosTau4");
    	hmSpeciesIS.put(21,"equCab2");
    	hmSpeciesIS.put(22,"felCat3");
    	hmSpeciesIS.put(23,"canFam2");
    	hmSpeciesIS.put(24,"myoLuc1");
    	hmSpeciesIS.put(25,"pteVam1");
    	hmSpeciesIS.put(26,"eriEur1");
    	hmSpeciesIS.put(27,"sorAra1");
    	hmSpeciesIS.put(28,"loxAfr3");
    	hmSpeciesIS.put(29,"proCap1");
    	hmSpeciesIS.put(30,"echTel1");
    	hmSpeciesIS.put(31,"dasNov2");
    	hmSpeciesIS.put(32,"choHof1");
    	hmSpeciesIS.put(33,"monDom5");
    	hmSpeciesIS.put(34,"macEug1");
    	hmSpeciesIS.put(35,"HP");
    	hmSpeciesIS.put(36,"HPG");
    	hmSpeciesIS.put(37,"HPGP");
    	hmSpeciesIS.put(38,"HPGPRP");
    	hmSpeciesIS.put(39,"HPGPRPC");
    	hmSpeciesIS.put(40,"HPGPRPCT");
    	hmSpeciesIS.put(41,"HPGPRPCTMO");
    	hmSpeciesIS.put(42,"HPGPRPCTMOT");
    	hmSpeciesIS.put(43,"HPGPRPCTMOTMRDCSOO");
    	hmSpeciesIS.put(44,"HPGPRPCTMOTMRDCSOOVTBEFCMPES");
    	hmSpeciesIS.put(45,"HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC");
    	hmSpeciesIS.put(46,"HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDCMM");
    	hmSpeciesIS.put(47,"RP");
    	hmSpeciesIS.put(48,"MO");
    	hmSpeciesIS.put(49,"MR");
    	hmSpeciesIS.put(50,"MRD");
    	hmSpeciesIS.put(51,"MRDC");
    	hmSpeciesIS.put(52,"MRDCS");
    	hmSpeciesIS.put(53,"OO");
    	hmSpeciesIS.put(54,"MRDCSOO");
    	hmSpeciesIS.put(55,"TB");
    	hmSpeciesIS.put(56,"VTB");
    	hmSpeciesIS.put(57,"FC");
    	hmSpeciesIS.put(58,"EFC");
    	hmSpeciesIS.put(59,"MP");
    	hmSpeciesIS.put(60,"EFCMP");
    	hmSpeciesIS.put(61,"VTBEFCMP");
    	hmSpeciesIS.put(62,"ES");
    	hmSpeciesIS.put(63,"VTBEFCMPES");
    	hmSpeciesIS.put(64,"LP");
    	hmSpeciesIS.put(65,"LPE");
    	hmSpeciesIS.put(66,"DC");
    	hmSpeciesIS.put(67,"LPEDC");
    	hmSpeciesIS.put(68,"MM");

    	
		hmSpeciesSI.put("hg19",0);
    	hmSpeciesSI.put("panTro2",1);
    	hmSpeciesSI.put("gorGor1",2);
    	hmSpeciesSI.put("ponAbe2",3);
    	hmSpeciesSI.put("rheMac2",4);
    	hmSpeciesSI.put("papHam1",5);
    	hmSpeciesSI.put("calJac1",6);
    	hmSpeciesSI.put("tarSyr1",7);
    	hmSpeciesSI.put("micMur1",8);
    	hmSpeciesSI.put("otoGar1",9);
    	hmSpeciesSI.put("tupBel1",10);
    	hmSpeciesSI.put("mm9",11);
    	hmSpeciesSI.put("rn4",12);
    	hmSpeciesSI.put("dipOrd1",13);
    	hmSpeciesSI.put("cavPor3",14);
    	hmSpeciesSI.put("speTri1",15);
    	hmSpeciesSI.put("oryCun2",16);
    	hmSpeciesSI.put("ochPri2",17);
    	hmSpeciesSI.put("vicPac1",18);
    	hmSpeciesSI.put("turTru1",19);
    	hmSpeciesSI.put("bosTau4",20);
    	hmSpeciesSI.put("equCab2",21);
    	hmSpeciesSI.put("felCat3",22);
    	hmSpeciesSI.put("canFam2",23);
    	hmSpeciesSI.put("myoLuc1",24);
    	hmSpeciesSI.put("pteVam1",25);
    	hmSpeciesSI.put("eriEur1",26);
    	hmSpeciesSI.put("sorAra1",27);
    	hmSpeciesSI.put("loxAfr3",28);
    	hmSpeciesSI.put("proCap1",29);
    	hmSpeciesSI.put("echTel1",30);
    	hmSpeciesSI.put("dasNov2",31);
    	hmSpeciesSI.put("choHof1",32);
    	hmSpeciesSI.put("monDom5",33);
    	hmSpeciesSI.put("macEug1",34);
    	hmSpeciesSI.put("HP",35);
    	hmSpeciesSI.put("HPG",36);
    	hmSpeciesSI.put("HPGP",37);
    	hmSpeciesSI.put("HPGPRP",38);
    	hmSpeciesSI.put("HPGPRPC",39);
    	hmSpeciesSI.put("HPGPRPCT",40);
    	hmSpeciesSI.put("HPGPRPCTMO",41);
    	hmSpeciesSI.put("HPGPRPCTMOT",42);
    	hmSpeciesSI.put("HPGPRPCTMOTMRDCSOO",43);
    	hmSpeciesSI.put("HPGPRPCTMOTMRDCSOOVTBEFCMPES",44);
    	hmSpeciesSI.put("HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC",45);
    	hmSpeciesSI.put("HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDCMM",46);
    	hmSpeciesSI.put("RP",47);
    	hmSpeciesSI.put("MO",48);
    	hmSpeciesSI.put("MR",49);
    	hmSpeciesSI.put("MRD",50);
    	hmSpeciesSI.put("MRDC",51);
    	hmSpeciesSI.put("MRDCS",52);
    	hmSpeciesSI.put("OO",53);
    	hmSpeciesSI.put("MRDCSOO",54);
    	hmSpeciesSI.put("TB",55);
    	hmSpeciesSI.put("VTB",56);
    	hmSpeciesSI.put("FC",57);
    	hmSpeciesSI.put("EFC",58);
    	hmSpeciesSI.put("MP",59);
    	hmSpeciesSI.put("EFCMP",60);
    	hmSpeciesSI.put("VTBEFCMP",61);
    	hmSpeciesSI.put("ES",62);
    	hmSpeciesSI.put("VTBEFCMPES",63);
    	hmSpeciesSI.put("LP",64);
    	hmSpeciesSI.put("LPE",65);
    	hmSpeciesSI.put("DC",66);
    	hmSpeciesSI.put("LPEDC",67);
    	hmSpeciesSI.put("MM",68);
    	
    	hmDistToRoot.put("rn4",0.536639);
    	hmDistToRoot.put("mm9",0.529295);
    	hmDistToRoot.put("sorAra1",0.500065);
    	hmDistToRoot.put("ochPri2",0.490377);
    	hmDistToRoot.put("dipOrd1",0.459002);
    	hmDistToRoot.put("eriEur1",0.453786);
    	hmDistToRoot.put("cavPor3",0.450330);
    	hmDistToRoot.put("MR",0.446075);
    	hmDistToRoot.put("echTel1",0.429587);
    	hmDistToRoot.put("monDom5",0.425899);
    	hmDistToRoot.put("oryCun2",0.408091);
    	hmDistToRoot.put("macEug1",0.400000);
    	hmDistToRoot.put("bosTau4",0.375501);
    	hmDistToRoot.put("proCap1",0.368189);
    	hmDistToRoot.put("myoLuc1",0.367309);
    	hmDistToRoot.put("tupBel1",0.364961);
    	hmDistToRoot.put("speTri1",0.363981);
    	hmDistToRoot.put("otoGar1",0.361129);
    	hmDistToRoot.put("canFam2",0.349593);
    	hmDistToRoot.put("felCat3",0.346676);
    	hmDistToRoot.put("tarSyr1",0.343158);
    	hmDistToRoot.put("pteVam1",0.337941);
    	hmDistToRoot.put("papHam1",0.336396);
    	hmDistToRoot.put("vicPac1",0.333731);
    	hmDistToRoot.put("rheMac2",0.332595);
    	hmDistToRoot.put("calJac1",0.331289);
    	hmDistToRoot.put("micMur1",0.323597);
    	hmDistToRoot.put("turTru1",0.317772);
    	hmDistToRoot.put("gorGor1",0.308509);
    	hmDistToRoot.put("panTro2",0.307921);
    	hmDistToRoot.put("hg19",0.307873);
    	hmDistToRoot.put("ponAbe2",0.307498);
    	hmDistToRoot.put("dasNov2",0.307013);
    	hmDistToRoot.put("equCab2",0.306945);
    	hmDistToRoot.put("HP",0.301282);
    	hmDistToRoot.put("loxAfr3",0.299331);
    	hmDistToRoot.put("HPG",0.299098);
    	hmDistToRoot.put("RP",0.296396);
    	hmDistToRoot.put("OO",0.292082);
    	hmDistToRoot.put("HPGP",0.289156);
    	hmDistToRoot.put("choHof1",0.288106);
    	hmDistToRoot.put("HPGPRP",0.274900);
    	hmDistToRoot.put("HPGPRPC",0.264900);
    	hmDistToRoot.put("TB",0.253590);
    	hmDistToRoot.put("MRD",0.249470);
    	hmDistToRoot.put("FC",0.248705);
    	hmDistToRoot.put("ES",0.233206);
    	hmDistToRoot.put("MO",0.232145);
    	hmDistToRoot.put("VTB",0.228479);
    	hmDistToRoot.put("MRDC",0.226915);
    	hmDistToRoot.put("MP",0.226154);
    	hmDistToRoot.put("MRDCS",0.217087);
    	hmDistToRoot.put("LP",0.215556);
    	hmDistToRoot.put("HPGPRPCT",0.207989);
    	hmDistToRoot.put("EFC",0.199219);
    	hmDistToRoot.put("HPGPRPCTMO",0.196682);
    	hmDistToRoot.put("EFCMP",0.192967);
    	hmDistToRoot.put("MRDCSOO",0.192045);
    	hmDistToRoot.put("DC",0.191834);
    	hmDistToRoot.put("LPE",0.189366);
    	hmDistToRoot.put("VTBEFCMP",0.188788);
    	hmDistToRoot.put("HPGPRPCTMOT",0.181378);
    	hmDistToRoot.put("VTBEFCMPES",0.177089);
    	hmDistToRoot.put("HPGPRPCTMOTMRDCSOO",0.176690);
    	hmDistToRoot.put("HPGPRPCTMOTMRDCSOOVTBEFCMPES",0.156024);
    	hmDistToRoot.put("LPEDC",0.139461);
    	hmDistToRoot.put("HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC",0.132748);
    	hmDistToRoot.put("MM",0.100000);
    	hmDistToRoot.put("HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDCMM",0.000000);
    	
    	hmDistToHg19.put("hg19",0.006591);
    	hmDistToHg19.put("HP",0.008775);
    	hmDistToHg19.put("panTro2",0.015414);
    	hmDistToHg19.put("HPG",0.018717);
    	hmDistToHg19.put("gorGor1",0.028128);
    	hmDistToHg19.put("HPGP",0.032973);
    	hmDistToHg19.put("HPGPRP",0.042973);
    	hmDistToHg19.put("ponAbe2",0.051315);
    	hmDistToHg19.put("RP",0.064469);
    	hmDistToHg19.put("HPGPRPC",0.099884);
    	hmDistToHg19.put("rheMac2",0.100668);
    	hmDistToHg19.put("papHam1",0.104469);
    	hmDistToHg19.put("HPGPRPCT",0.111191);
    	hmDistToHg19.put("HPGPRPCTMO",0.126495);
    	hmDistToHg19.put("HPGPRPCTMOT",0.131183);
    	hmDistToHg19.put("HPGPRPCTMOTMRDCSOO",0.151849);
    	hmDistToHg19.put("MO",0.161958);
    	hmDistToHg19.put("calJac1",0.166273);
    	hmDistToHg19.put("MRDCSOO",0.167204);
    	hmDistToHg19.put("HPGPRPCTMOTMRDCSOOVTBEFCMPES",0.175125);
    	hmDistToHg19.put("MRDCS",0.192246);
    	hmDistToHg19.put("VTBEFCMPES",0.196190);
    	hmDistToHg19.put("MRDC",0.202074);
    	hmDistToHg19.put("VTBEFCMP",0.207889);
    	hmDistToHg19.put("EFCMP",0.212068);
    	hmDistToHg19.put("EFC",0.218320);
    	hmDistToHg19.put("MRD",0.224629);
    	hmDistToHg19.put("MP",0.245255);
    	hmDistToHg19.put("tarSyr1",0.246360);
    	hmDistToHg19.put("VTB",0.247580);
    	hmDistToHg19.put("ES",0.252307);
    	hmDistToHg19.put("micMur1",0.253410);
    	hmDistToHg19.put("OO",0.267241);
    	hmDistToHg19.put("FC",0.267806);
    	hmDistToHg19.put("TB",0.272691);
    	hmDistToHg19.put("otoGar1",0.290942);
    	hmDistToHg19.put("HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC",0.307873);
    	hmDistToHg19.put("HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDCMM",0.307873);
    	hmDistToHg19.put("LPEDC",0.314586);
    	hmDistToHg19.put("tupBel1",0.314766);
    	hmDistToHg19.put("equCab2",0.326046);
    	hmDistToHg19.put("turTru1",0.336873);
    	hmDistToHg19.put("speTri1",0.339140);
    	hmDistToHg19.put("vicPac1",0.352832);
    	hmDistToHg19.put("pteVam1",0.357042);
    	hmDistToHg19.put("LPE",0.364491);
    	hmDistToHg19.put("felCat3",0.365777);
    	hmDistToHg19.put("DC",0.366959);
    	hmDistToHg19.put("canFam2",0.368694);
    	hmDistToHg19.put("oryCun2",0.383250);
    	hmDistToHg19.put("myoLuc1",0.386410);
    	hmDistToHg19.put("LP",0.390681);
    	hmDistToHg19.put("bosTau4",0.394602);
    	hmDistToHg19.put("MM",0.407873);
    	hmDistToHg19.put("MR",0.421234);
    	hmDistToHg19.put("cavPor3",0.425489);
    	hmDistToHg19.put("dipOrd1",0.434161);
    	hmDistToHg19.put("choHof1",0.463231);
    	hmDistToHg19.put("ochPri2",0.465536);
    	hmDistToHg19.put("eriEur1",0.472887);
    	hmDistToHg19.put("loxAfr3",0.474456);
    	hmDistToHg19.put("dasNov2",0.482138);
    	hmDistToHg19.put("mm9",0.504454);
    	hmDistToHg19.put("rn4",0.511798);
    	hmDistToHg19.put("sorAra1",0.519166);
    	hmDistToHg19.put("proCap1",0.543314);
    	hmDistToHg19.put("echTel1",0.604712);
    	hmDistToHg19.put("macEug1",0.707873);
    	hmDistToHg19.put("monDom5",0.733772);

    	// Each value is 1 minus the hmDistToHg19 entry of the same name, e.g. panTro2 1 - 0.015414
    	// = 0.984586, except hg19, which is 1.0.
    	hmDistToHg19Norm.put("hg19",1.0);
    	hmDistToHg19Norm.put("HP",0.991225);
    	hmDistToHg19Norm.put("panTro2",0.984586);
    	hmDistToHg19Norm.put("HPG",0.981283);
    	hmDistToHg19Norm.put("gorGor1",0.971872);
    	hmDistToHg19Norm.put("HPGP",0.967027);
    	hmDistToHg19Norm.put("HPGPRP",0.957027);
    	hmDistToHg19Norm.put("ponAbe2",0.948685);
    	hmDistToHg19Norm.put("RP",0.935531);
    	hmDistToHg19Norm.put("HPGPRPC",0.900116);
    	hmDistToHg19Norm.put("rheMac2",0.899332);
    	hmDistToHg19Norm.put("papHam1",0.895531);
    	hmDistToHg19Norm.put("HPGPRPCT",0.888809);
    	hmDistToHg19Norm.put("HPGPRPCTMO",0.873505);
    	hmDistToHg19Norm.put("HPGPRPCTMOT",0.868817);
    	hmDistToHg19Norm.put("HPGPRPCTMOTMRDCSOO",0.848151);
    	hmDistToHg19Norm.put("MO",0.838042);
    	hmDistToHg19Norm.put("calJac1",0.833727);
    	hmDistToHg19Norm.put("MRDCSOO",0.832796);
    	hmDistToHg19Norm.put("HPGPRPCTMOTMRDCSOOVTBEFCMPES",0.824875);
    	hmDistToHg19Norm.put("MRDCS",0.807754);
    	hmDistToHg19Norm.put("VTBEFCMPES",0.803810);
    	hmDistToHg19Norm.put("MRDC",0.797926);
    	hmDistToHg19Norm.put("VTBEFCMP",0.792111);
    	hmDistToHg19Norm.put("EFCMP",0.787932);
    	hmDistToHg19Norm.put("EFC",0.781680);
    	hmDistToHg19Norm.put("MRD",0.775371);
    	hmDistToHg19Norm.put("MP",0.754745);
    	hmDistToHg19Norm.put("tarSyr1",0.753640);
    	hmDistToHg19Norm.put("VTB",0.752420);
    	hmDistToHg19Norm.put("ES",0.747693);
    	hmDistToHg19Norm.put("micMur1",0.746590);
    	hmDistToHg19Norm.put("OO",0.732759);
    	hmDistToHg19Norm.put("FC",0.732194);
    	hmDistToHg19Norm.put("TB",0.727309);
    	hmDistToHg19Norm.put("otoGar1",0.709058);
    	hmDistToHg19Norm.put("HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDC",0.692127);
       	hmDistToHg19Norm.put("HPGPRPCTMOTMRDCSOOVTBEFCMPESLPEDCMM",0.692127);
    	hmDistToHg19Norm.put("LPEDC",0.685414);
    	hmDistToHg19Norm.put("tupBel1",0.685234);
    	hmDistToHg19Norm.put("equCab2",0.673954);
    	hmDistToHg19Norm.put("turTru1",0.663127);
    	hmDistToHg19Norm.put("speTri1",0.660860);
    	hmDistToHg19Norm.put("vicPac1",0.647168);
    	hmDistToHg19Norm.put("pteVam1",0.642958);
    	hmDistToHg19Norm.put("LPE",0.635509);
    	hmDistToHg19Norm.put("felCat3",0.634223);
    	hmDistToHg19Norm.put("DC",0.633041);
    	hmDistToHg19Norm.put("canFam2",0.631306);
    	hmDistToHg19Norm.put("oryCun2",0.616750);
    	hmDistToHg19Norm.put("myoLuc1",0.613590);
    	hmDistToHg19Norm.put("LP",0.609319);
    	hmDistToHg19Norm.put("bosTau4",0.605398);
    	hmDistToHg19Norm.put("MM",0.592127);
    	hmDistToHg19Norm.put("MR",0.578766);
    	hmDistToHg19Norm.put("cavPor3",0.574511);
    	hmDistToHg19Norm.put("dipOrd1",0.565839);
    	hmDistToHg19Norm.put("choHof1",0.536769);
    	hmDistToHg19Norm.put("ochPri2",0.534464);
    	hmDistToHg19Norm.put("eriEur1",0.527113);
    	hmDistToHg19Norm.put("loxAfr3",0.525544);
    	hmDistToHg19Norm.put("dasNov2",0.517862);
    	hmDistToHg19Norm.put("mm9",0.495546);
    	hmDistToHg19Norm.put("rn4",0.488202);
    	hmDistToHg19Norm.put("sorAra1",0.480834);
    	hmDistToHg19Norm.put("proCap1",0.456686);
    	hmDistToHg19Norm.put("echTel1",0.395288);
    	hmDistToHg19Norm.put("macEug1",0.292127);
    	hmDistToHg19Norm.put("monDom5",0.266228);
    }
    
    /**
     * Loads lengths, DB labels, transcript rows and conserved elements. Each file has its own try,
     * so one failing file leaves its map empty while the others still load. mirnaName is matched
     * against the first column of DBs.txt.
     */
    public static void getData(String mirnaName){
    	
    	//get hg19 lengths and everything in one hashmap
    	try{
			// Column 0 is "UTR/name" and column 1 a length.
			BufferedReader br = new BufferedReader(new FileReader(Datafolder + "hg19_refSeqAllUTRs.allSpecies.lengths.txt"));

			String line="";
			while(br.ready()){
				line=br.readLine();
				String[] inst = line.split("\t");
				// Keys containing "hg19" are stored under the UTR id alone, "U1/hg19" as "U1";
				// every row, hg19 included, also goes into hmLengthsAncestors as an int.
				if (inst[0].contains("hg19")) hmHg19Lengths.put(inst[0].replace("/hg19",""), inst[1]);
				hmLengthsAncestors.put(inst[0],Integer.valueOf(inst[1]));
			}
			br.close();
    	}
		catch(Exception e){e.printStackTrace();}
    	 
    	//*******now get the DBs*****************************
    	try {
			BufferedReader br = new BufferedReader(new FileReader(Datafolder + "DBs.txt"));
			String line="";
			while(br.ready()){
				line=br.readLine();
				// Only rows whose column 0 equals mirnaName are kept; rows without a second column
				// are skipped by the inner catch.
				if (line.split("\t")[0].equals(mirnaName)){
					try{hmDBs.put(line.split("\t")[1],"");
					} catch(Exception e){}
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	//**** get the refSeqs (to assign mirna site to transcript coords)***********************************
    	try {
			BufferedReader br = new BufferedReader(new FileReader(Datafolder + "hg19_refSeqAllUTRs.txt"));
			String line="";
			while(br.ready()){
				line=br.readLine();
				// Same key shape as the lookup in createBigCSVtable: column 4 plus "/hg19_" plus
				// the suffix in column 6.
				String key = line.split("\t")[4] +"/"+"hg19"+"_"+line.split("\t")[6];
	    		if(hmRefSeq.containsKey(key)){
		    		hmRefSeq.get(key).add(line);
		    		}
		    	else{ ArrayList<String> refSeqs = new ArrayList<String>();
		    		refSeqs.add(line);
		    		hmRefSeq.put(key,refSeqs);
		    		}
			}
			br.close();
		}
		catch(Exception e){e.printStackTrace();}
    	
    	//**** get the conserved elements per chromosome ***********************************
    	try {
			// Read from the working directory, not Datafolder. Columns: 1 chromosome, 2 start, 3
			// end.
			BufferedReader br = new BufferedReader(new FileReader("phastConsElements46wayPlacental.txt"));
			String line="";
			while(br.ready()){
				line=br.readLine();
				String chrom = line.split("\t")[1];
				String brSt = line.split("\t")[2];
				String brEn = line.split("\t")[3];
				
				// Same right-aligned nine-digit split as in createBigCSVtable, so both sides agree
				// on bin keys; start 12345678 gives bin "01234" and offset 5678.
				byte[] bytesStart = new byte[9];
	    		  int p=8;
	    		    for (int i =(brSt.length()-1); i>=0; i--){
	    		    	bytesStart[p--] = Byte.parseByte(brSt.charAt(i)+"");
	    		    }
	    		  byte[] bytesEnd = new byte[9];
	    		  p=8;
	    		  for (int i =(brEn.length()-1); i>=0; i--){
	    			  bytesEnd[p--] = Byte.parseByte(brEn.charAt(i)+"");
	    		  }
	    		  String binNumsSTR = bytesStart[0]+""+bytesStart[1]+""+bytesStart[2]+""+bytesStart[3]+""+bytesStart[4]+"";
	    		  
	    		  // Creates the chromosome's bin map on first use; the two steps together act as
	    		  // create-if-absent.
	    		  if (!hmCons.containsKey(chrom)) hmCons.put(chrom,null); 
	    		  if (hmCons.get(chrom) == null) {
	    			  HashMap<String, byte[]> hmBins= new HashMap<String, byte[]>();
	    			  hmCons.put(chrom, hmBins);
	    		  }
	    		  if (!hmCons.get(chrom).containsKey(binNumsSTR)){
	    			  // 10000 bytes cover offsets 0..9999 of one bin.
	    			  byte[] b = new byte[10000];
	    			  hmCons.get(chrom).put(binNumsSTR, b);
	    		  }
	    		  
	    		  int startPosSec = Integer.valueOf(bytesStart[5]+""+bytesStart[6]+""+bytesStart[7]+""+bytesStart[8]+"");
	    		  int endPosSec = Integer.valueOf(bytesEnd[5]+""+bytesEnd[6]+""+bytesEnd[7]+""+bytesEnd[8]+"");
	    		  // Marks offsets from start to end inclusive in the start's bin; an element whose
	    		  // end lies in a later bin has a smaller end offset and marks nothing.
	    		  for (int i=startPosSec;i<=endPosSec;i++){
	    			  hmCons.get(chrom).get(binNumsSTR)[i]=1;
	    		  }
			}
			br.close();
		}
		catch(Exception e){e.printStackTrace();}
		
    }
    
    /**
     * Writes a header, then copies twelve fields of each big table row, picked by fixed column
     * index. The indices depend on the big table layout: 71 total_count, 280 the length-binned
     * negated log sum, 349 the unbinned one, 351 count per length, 352 the posterior, 355 to 358
     * the hg19 not-conserved and conserved max and sum, and 359 the class.
     */
    public static void extractfeaturesToNewCSVandCreateModel(File outfile, String predictor) {
    	// Uses only the file name, so the new table is written in the working directory, not
    	// predictorFolder.
    	File newCSVoutfile= new File(outfile.getName().replace(".csv", ".mainFeatures.csv"));
    	System.out.println("outfile main features:" + newCSVoutfile);
		try {
			// Header is written and the writer closed; rows are appended through a second writer
			// below, so an existing file of that name is overwritten first.
			PrintWriter pw =  new PrintWriter(new FileWriter(newCSVoutfile));
			pw.println("Mirna_UTR\tUTR_length\tTotal_sites_count\tMirAncesTarNorm\tMirAncesTarRAW\tTotal_sites_count_normalized\tMirAncesTarPOST\t" + predictor + "HumanMaxScore_NonConserved\t" + predictor + "HumanSumScore_NonConserved\t" + predictor + "HumanMaxScore_Conserved\t" + predictor + "HumanSumScore_Conserved\tclass");
			pw.flush();pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	// Strips the miranda suffix; other predictors' file names do not end that way, so the
    	// whole name stays, e.g. "X_rnahybrid.csv".
    	String mirnaName=outfile.getName().replace(".miranda.sc120.csv","");
  		
    			try {
    				BufferedReader br = new BufferedReader(new FileReader(outfile));

    				//skip the header
    				String line = br.readLine();

    				// Opened in append mode so rows follow the header.
    				PrintWriter pw =  new PrintWriter(new FileWriter(newCSVoutfile,true));
    				while (br.ready()){
    					line = br.readLine();
    					String UTR = line.split("\t")[0];
    					
    					// Echoes each row id and length to standard output.
    					System.out.println(mirnaName + "_" + UTR + "_" + line.split("\t")[1]);
    					pw.print(mirnaName + "_");
    					pw.print(UTR + "\t");
    					pw.print(line.split("\t")[1] + "\t");//because for any UTR there is only one Length...
			  // 2 id columns plus 69 counts put total_count at index 71.
			  pw.print(line.split("\t")[71] + "\t");
						// 2 + 70 + 70 + 70 = 212 columns precede the length-binned block of 69,
						// whose last field, 280, is its negated sum.
						pw.print(line.split("\t")[280] + "\t");
						
						// 349 is the last field of the unbinned block, which spans 281 to 349;
						// 350, the weighted total, is not copied.
						pw.print(line.split("\t")[349] +"\t");
						// 351 is sites per hg19 length and 352 the posterior with its random
						// offset.
						pw.print(line.split("\t")[351] + "\t");
						pw.print(line.split("\t")[352] + "\t");
						// 355 to 358: hg19 max and sum of not-conserved sites, then of conserved
						// ones.
						pw.print(line.split("\t")[355] + "\t");
						pw.print(line.split("\t")[356] + "\t");
						pw.print(line.split("\t")[357] + "\t");
						pw.print(line.split("\t")[358] + "\t");
						// 359 is the class column, the last of the row.
						pw.print(line.split("\t")[359]);

						pw.println();
	
    				}
    				pw.close();
    				br.close();
    			} 
    			catch (Exception e) {
    				e.printStackTrace();
    			}
    	
    }
}
