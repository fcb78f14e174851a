package zenvefen;

import zenvefen.airspace.JAirspace;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 * This class handles parsing of a IGC file
 */
public class JIGC {

  // Maximale Höhendifferenz pro Sekunde
  private static int MAX_HEIGHT_DIFF = 15;
  
  // Maximale 2D-Distanz zwischen 2 Punkten
  private static int MAX_DISTANCE_DIFF = 10;
  
  //=================================================================================================================================
 
  /** IGC Key for Output (ExportIGC) */
  static final String ZenveFenIgcID = "XAT";
   
  //=================================================================================================================================
	   	
  /** Liefert Bezeichnung der Extension(Code) zurück */
  public static String GetExtensionCode(String code) {
	
	  // Three-letter extension codes; each description sits at the same index in the array below,
	  // so both arrays must keep the same order and length.
	  String[] tlc = new String[] { "FXA", "SIU", "TDS", "TAS", "IAS", "HDM", "WDI", "WSP" };
	  String[] tlc_description = new String[] { "Fix Accuracy", "Satellites in use", "Decimal seconds",
		                                        "True Airspeed", "Indicated Airspeed [km/h]","Heading Magnetic",
		                                        "Wind direction","Wind speed" };   
	  // Exact, case-sensitive match by compareTo; a code not in the table, such as ENL, falls
	  // through to "unknown".
	  for (int i=0; i<tlc.length; i++) {
		 if (code.compareTo(tlc[i])==0) return tlc_description[i];
	  }	  
	  return "unknown";
  }
  
  //=================================================================================================================================
  
  /**
   * Erstellt JLogpoints aus IGCLogpoints
   * Trage Flugdaten in Flug-Struktur ein
   * Bestimme Startzeit aus erstem Logpoint
   * Trage Flugdauer (Ankunftszeit des letzten Logpoints ein)
   * Bestimme Geschwindigkeit für jeden Logpoint
   */
  static JFlightlistIGCInfo ImportIGCfile(String filename, JFlight flug, List<JLogpoint> logpointlist) {       

    JLogger.log.debug("Import IGC-File: "+filename);
    
    // Defaults are applied before parsing, so any header field the file lacks keeps its default;
    // with a null flight only the logpoint list is filled.
    if (flug!=null) Main.defaultValues.SetDefaultValues(flug);  
        
    try {
      
      String irecord = "";
      int irecordinfo = 0;
    	
      // IGCFile öffnen 
      TFile fileHandle = new TFile(filename);
      // TFile and TFileInputStream come from TrueZIP, which resolves the path through its own file
      // system layer instead of plain java.io.
      TFileInputStream ins = new TFileInputStream(fileHandle);
      try {
     	// ISO-8859-1 maps every byte to one char, so non-ASCII header text cannot cause a decoding
     	// error.
     	InputStreamReader reader = new InputStreamReader(ins, "ISO-8859-1");
      	try {
      	  BufferedReader in = new BufferedReader(reader);
      	  // The caller's list is cleared and refilled in place; it is the real output of the
      	  // import.
      	  logpointlist.clear();
      	  String line;
          while ((line = in.readLine())!=null) {
            // Leerzeilen ueberspringen
            if (line.isEmpty()) continue;
        	// The record type is taken before control characters are stripped, so it always comes
        	// from the raw first character of the line.
        	char identifier = line.charAt(0);    
        	
        	// Unicode Steuer-Zeichen entfernen (z.B. Brecord)
        	line = line.replaceAll("\\p{Cntrl}+", "");
        	        	        	
        	// A parse error in one record (bad number, line too short) is caught below and logged,
        	// and reading goes on with the next line.
        	try {
        	  switch (identifier) {
        	  case 'A':
        		// OLC - <a-code> <k-filename> 
        		if (flug!=null) {
        		  // Only the text after the first colon is stored as logger manufacturer; an A
        		  // record without a colon is ignored.
        		  int n = line.indexOf(":");  
       	 		  if (n<0) break;
       	 		  flug.manufacturerGps.SetOriginal(line.substring(n+1).trim());
        		}
        		break;
        	  case 'B':      
        		// LogPoint
        		if (line.length()<35) {
        			// zu kurzen Brecord unberuecksichtigt lassen
        		    JLogger.log.warn("### ImportIGC: BRecord too short: "+line);        			
        		} else {
            		// Fixed B record columns (0-based): 1-6 time HHMMSS, 7-13 latitude DDMMmmm, 14
            		// N/S, 15-22 longitude DDDMMmmm, 23 E/W, 24 fix validity, 25-29 pressure
            		// altitude, 30-34 GPS altitude.
            		String time = line.substring(1,7);  		
            		// Degrees plus whole minutes/60 plus thousandths of a minute/60; e.g. digits
            		// 4712345 give 47 + 12/60 + 0.345/60 = 47.20575.
            		double lattitude = Double.parseDouble(line.substring(7,9)) + (Double.parseDouble(line.substring(9,11)))/60 + 
            								(Double.parseDouble("0."+line.substring(11,14)))/60;
            		// Southern latitudes and, below, western longitudes become negative degrees.
            		if (line.charAt(14)=='S') lattitude*=-1;
            		double longitude = Double.parseDouble(line.substring(15,18)) + (Double.parseDouble(line.substring(18,20)))/60 + 
                    		  (Double.parseDouble("0."+line.substring(20,23)))/60;
            		if (line.charAt(23)=='W') longitude*=-1;  
            		int baroheight = Integer.parseInt(line.substring(25,30));
            		int height = Integer.parseInt(line.substring(30,35));
            		JLogpoint neu = new JLogpoint(time,lattitude,longitude,height,baroheight,line.charAt(24));
            	  
            		if (irecord.contains("TAS")) {
            		  int index = irecord.indexOf("TAS");
            		  int start = Integer.parseInt(irecord.substring(index-4,index-2));
            		  int ende = Integer.parseInt(irecord.substring(index-2,index));
    			      neu.trueairspeed = Integer.parseInt(line.substring(start-1,ende));  
            	    }    	  
            		if (irecord.contains("IAS")) {
              		  int index = irecord.indexOf("IAS");
              		  int start = Integer.parseInt(irecord.substring(index-4,index-2));
              		  int ende = Integer.parseInt(irecord.substring(index-2,index));
              		  neu.indicatedairspeed = Integer.parseInt(line.substring(start-1,ende));  
            	    }    
            		if (irecord.contains("WSP")) {
               		  int index = irecord.indexOf("WSP");
               		  int start = Integer.parseInt(irecord.substring(index-4,index-2));
               		  int ende = Integer.parseInt(irecord.substring(index-2,index));
               		  neu.windspeed = Integer.parseInt(line.substring(start-1,ende));  
            		}
            		if (irecord.contains("WDI")) {
            		  int index = irecord.indexOf("WDI");
            		  int start = Integer.parseInt(irecord.substring(index-4,index-2));
            		  int ende = Integer.parseInt(irecord.substring(index-2,index));
            		  neu.winddirection = Integer.parseInt(line.substring(start-1,ende));  
            		}     
            		if (irecord.contains("HDM")) {
            		  int index = irecord.indexOf("HDM");
            		  int start = Integer.parseInt(irecord.substring(index-4,index-2));
            		  int ende = Integer.parseInt(irecord.substring(index-2,index));
            		  neu.heading = Integer.parseInt(line.substring(start-1,ende));  
            		}     
            		            		
            		// A point whose time equals the last stored point's time is dropped, so of
            		// consecutive fixes with the same timestamp only the first is kept.
            		if (logpointlist.isEmpty()) logpointlist.add(neu);
            		else {
            		  if (!neu.time.equals(logpointlist.get(logpointlist.size()-1).time)) logpointlist.add(neu);	
            		}                                                
        		}
        		break;
        	  case 'C':
        		  // TaskPoint
        		  // C 1651240N / 01234567 E
        		  if (flug!=null) {
        		    // A C record shorter than 9 characters cannot hold a latitude with its
        		    // hemisphere letter at index 8.
        		    if (line.length()<=8) break;  // dieses Short-Format sollte keinen lesbaren Point erzeugen 
        		    // Only C records with N or S at index 8 carry a coordinate; other C lines,
        		    // such as task declaration lines, are only logged.
        		    if ((line.charAt(8)!='N')&&(line.charAt(8)!='S')) {
            		   // CRecord ohne Aufgabe (CTTTTT...zzz / CTask Item 1)
        			   JLogger.log.debug("CRecord Info: "+line);
            		   break;
            		}
        		    JLogger.log.debug("CRecord WayPoint: "+line);
            		// Same DDMMmmm / DDDMMmmm decoding as in B records, but starting at column 1;
            		// the text after the E/W letter at index 17 becomes the waypoint name.
            		double lattitude = Double.parseDouble(line.substring(1,3)) + (Double.parseDouble(line.substring(3,5)))/60 + 
			                (Double.parseDouble("0."+line.substring(5,8)))/60;
            		if (line.charAt(8)=='S') lattitude*=-1;
            		double longitude = Double.parseDouble(line.substring(9,12)) + (Double.parseDouble(line.substring(12,14)))/60 + 
          			    (Double.parseDouble("0."+line.substring(14,17)))/60;
            		if (line.charAt(17)=='W') longitude*=-1;              
                    // A coordinate of exactly zero on either axis is treated as an empty
                    // placeholder and not added to the task.
                    if ((longitude==0)||(lattitude==0)) {
                      JLogger.log.debug("CRecord: Skip empty WayPoint");  
                      break;
                    }
                    // The JWayPoint constructor is given longitude before latitude, 0.0 as third
                    // value and an empty last string.
                    flug.tasklist.wplist.add(new JWayPoint(longitude,lattitude,0.0,line.substring(18,line.length()),""));      		        			
        		  }
        		  break;
        	  case 'H':
        		// HFDTEDATE:..., 
        		// HFFTYFRTYPE: 
        		// HFRFWFIRMWAREVERSION:
        		// HFRHWHARDWAREVERSION:
        		// HFPLTPILOT: 
        		// HFGTYGLIDERTPE: 
        		// HFGIDGLIDERID: 
        		if (flug!=null) {
        		  // Header fields are recognised by the three-letter code at index 2-4, after H
        		  // and the source letter, so lines shorter than 5 characters cannot be
        		  // classified.
        		  if (line.length()<5) {
            		   // HRecord zu kurz
        		       JLogger.log.warn("### ImportIGC: HRecord too short: "+line);      			   
        		  } else {
        		   // Extract Date
        		   if (line.substring(2,5).equals("DTE")) {
              		  // This sets the date from everything after DTE. For the long DTEDATE: form,
              		  // the block below then overwrites it with only the part between the colon
              		  // and an optional comma, e.g. "HFDTEDATE:DDMMYY,NN" gives "DDMMYY".
              		  flug.date.Get().SetDate(line.substring(5).trim());
            	   }
        		   if (line.startsWith("DTEDATE",2)) {
                      int n = line.indexOf(":");  
       	   		      // break leaves the whole switch, skipping the remaining header checks for
       	   		      // this line.
       	   		      if (n<0) break;
       	   		      int m = line.indexOf(",");   // Mehrfache Flugnummer schneiden
                      if (m<0) flug.date.Get().SetDate(line.substring(n+1).trim());
                      else flug.date.Get().SetDate(line.substring(n+1,m).trim());
                   }
        		   if (line.substring(2,5).equals("FTY")) {
                      int n = line.indexOf(":");  
      	 		      if (n<0) break;
                      // FTY starts the manufacturer string with a trailing space and replaces
                      // anything set by the A record. RFW and RHW lines then append " FW:x" and "
                      // HW:y" to whatever is stored at that moment.
                      flug.manufacturerGps.SetOriginal((line.substring(n+1).trim()+" "));
        		   }
        		   if (line.substring(2,5).equals("RFW")) {
                       int n = line.indexOf(":");  
      	 		       if (n<0) break;
      	 		       flug.manufacturerGps.SetOriginal(flug.manufacturerGps.orginal+" FW:" + line.substring(n+1).trim());
        	       }
        		   if (line.substring(2,5).equals("RHW")) {
                       int n = line.indexOf(":");  
      	 		       if (n<0) break;
      	 		       flug.manufacturerGps.SetOriginal(flug.manufacturerGps.orginal+" HW:" + line.substring(n+1).trim());
        		   }
               	   if (line.substring(2,5).equals("PLT")) {  
          	         int n = line.indexOf(":");  
          	 		 if (n<0) break;
           	 		 flug.pilot.SetOriginal(line.substring(n+1).trim());
        		   }
        		   if (line.substring(2,5).equals("GTY")) {
                     int n = line.indexOf(":");  
       	 		     if (n<0) break;
        		     flug.gliderTyp.SetOriginal(line.substring(n+1).trim());
        		   }
        		   if (line.substring(2,5).equals("GID")) {
                     int n = line.indexOf(":");  
       	 		     if (n<0) break;
        		     flug.gliderID.SetOriginal(line.substring(n+1).trim());
        		   }
        		   if (line.substring(2,5).equals("CID")) {
                      int n = line.indexOf(":");  
        	 		  if (n<0) break;
        	 		  flug.competitionID.SetOriginal(line.substring(n+1).trim());
        	       }
        		   if (line.substring(2,5).equals("GTY")) {
                     int n = line.indexOf(":");  
        	 		 if (n<0) break;
        	 		 flug.gliderTyp.SetOriginal(line.substring(n+1).trim());		  
        		   }
        		   if (line.substring(2,5).equals("CCL")) {
                     int n = line.indexOf(":");  
       	 		     if (n<0) break;
      	 		     flug.competitionClass.SetOriginal(line.substring(n+1).trim());		  
        		   }
        		   // SITS is matched as a four-character prefix at index 2, not through the
        		   // three-character code test used by the other fields.
        		   if (line.startsWith("SITS",2)) {
                      int n = line.indexOf(":");  
        	 		  if (n<0) break;
        	 		  flug.site.SetOriginal(line.substring(n+1).trim());		  
        		   }
        		   // The time-zone text is parsed by JFlightTime.SetTime and stored as the
        		   // original UTC correction; ExamineFlight may later set a looked-up value
        		   // through Set.
        		   if (line.substring(2,5).equals("TZN")) {
                       int n = line.indexOf(":");  
        	 		   if (n<0) break;
        	 		   JFlightTime tt = new JFlightTime();
        	 		   tt.SetTime(line.substring(n+1).trim());
        	 		   flug.UTCCorrection.SetOriginal(tt);      
          		   }
        		}        		
            }
           break;
        	  case 'I': {
        		// I033638FXA3940SIU4143ENL
        		// I02051603TAS2126WSP2224
        	   // Beispiele für IGC Extension
        	   int numberExtensions = Integer.parseInt(line.substring(1, 3));
        	   // Stored whole so each later B record can look up its column range by code.
        	   irecord = line;
        	   if (numberExtensions>0) JLogger.log.info(numberExtensions+" IGC Extension(s) found:");
        	   for (int i = 0; i < numberExtensions; i++) {
        	     String code = line.substring(7 + i * 7, 10 + i * 7);
        	     JLogger.log.info("  "+Integer.parseInt(line.substring(3 + i * 7, 5 + i * 7)) + "-" + Integer.parseInt(line.substring(5 + i * 7, 7 + i * 7)) + ":" + code+" "+GetExtensionCode(code));	   
            }
        	if (numberExtensions>0) irecordinfo++;   	   	   
            if (irecord.contains("TAS")) irecordinfo+=2;
     	    if (irecord.contains("IAS")) irecordinfo+=4;
     	    if (irecord.contains("WSP")) irecordinfo+=8;
     	    if (irecord.contains("HDM")) irecordinfo+=32; 
     	    if (irecord.contains("WDI")) irecordinfo+=16; 			   
           }
        	  } 
        	} catch (Exception e) {
        	  // Only this line is lost; the try around the switch keeps one malformed record from
        	  // ending the import.
        	  JLogger.log.warn("### IGCImport: Could not parse line ("+e.toString()+") :"+line);
        	}      
          }
          // Einlesen der Datei abgeschlossen
          in.close();                

          // Start time comes from the first point, duration is last minus first point time, and
          // start and landing heights are barometric. ExamineFlight may overwrite the heights
          // below.
          if (flug!=null) {
            // Eintragen der Start-Zeit aus erstem Logpoint
        	JLogger.log.debug("IGCImport: Set Time/Duration/Height");
            flug.IGCFilename = filename;
            if (logpointlist.size()>0) {
              flug.startTime.SetOriginal(logpointlist.get(0).time);
              flug.duration.SetOriginal(logpointlist.get(logpointlist.size()-1).time.minus(logpointlist.get(0).time));
              flug.startHeight.SetOriginal(logpointlist.get(0).baroHeight);
              flug.landingHeight.SetOriginal(logpointlist.get(logpointlist.size()-1).baroHeight);
            }
          }
          JLogger.log.debug("IGC-File: "+filename+" read.");
          // ExamineFlight also runs with a null flight, filtering the list and filling speed and
          // heading. Its code (-1, 0 both heights, 1 no baro, 2 no GPS) and the extension mask
          // form the result.
          int igcinfo = ExamineFlight(flug,logpointlist);
          return new JFlightlistIGCInfo(igcinfo,irecordinfo);          
          
          
      	} finally {
      	  reader.close();
      	}
      } finally {
        // Reader and stream are each closed in their own finally, so they are closed on normal
        // return and on exceptions alike.
        ins.close();
      }
      
    } catch (Exception e) {
      
      // Any failure opening or reading the file ends here, and the method returns -1/-1; the list
      // may then hold the points read before the failure.
      JLogger.log.error("### Exception in ImportIGC: "+e);
      
    }
    
    return new JFlightlistIGCInfo(-1,-1);
  }
  
  //=================================================================================================================================

  /**
   * Determine timezone from logpoint
   * Bestimme Zeitzone für importierten Flug aus erstem Logpoint
   * Abfrage AskGeo
   * basierend auf Datum
   */
  public static JFlightTime GetTimeZonefromLogpoint(JLogpoint gps, JFlightDate date) {  
    // The -1 is the not-found marker: ExamineFlight applies the result only when its second field
    // is not -1.
    JFlightTime offset = new JFlightTime(0,0,-1);  // noetige Zeit UTC Korrektur
    InputStream is = null;
    try {
      // Asks a remote time-zone service about the point's latitude and longitude; the URL passes
      // through JServer.Rewrite first. If opening fails, is stays null and the default offset is
      // returned.
      URL url = new URL(JServer.Rewrite("http://api.askgeo.com/v1/ACCOUNT_ID/API_KEY/query.xml?databases=TimeZone"+
  	                    "&points="+gps.lattitude+","+gps.longitude));
      is = url.openStream();
    } catch (Exception ex) {
      JLogger.log.error("### Exception in GetTimeZonefromLogpoint (OpenStream): "+ex);
    }
    if (is!=null) {
      try {
         XMLInputFactory factory = XMLInputFactory.newInstance();
         // Keine DTDs / externen Entities aus der Antwort verarbeiten
         factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
         factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
         // The parser reads straight from the HTTP stream; parse errors are caught below and leave
         // the default or last offset in place.
         XMLStreamReader parser = factory.createXMLStreamReader(is);
         try {
           // Every TimeZone element's TimeZoneId is applied in document order, so if there are
           // several, the last one wins.
           while(parser.hasNext()) {
             int event = parser.next();
             if (event == XMLStreamConstants.START_ELEMENT) {
          	   if (parser.getLocalName().equals("TimeZone")) {
          	     String zone = parser.getAttributeValue(null,"TimeZoneId");
          	     // TimeZone.getTimeZone yields GMT, offset 0, for an unknown ID. The offset is
          	     // taken for the instant from gps.time.GetMillisecond(date), so daylight saving
          	     // follows the flight date. E.g. 7200000 ms becomes 7200 s.
          	     long offset_ms = TimeZone.getTimeZone(zone).getOffset(gps.time.GetMillisecond(date));
                 offset = new JFlightTime(offset_ms/1000);    // Flug-Zone Korrektur   Sec damit erzeugt wird JFlightTime                  
      	           JLogger.log.info("Determine timezone (AskGeo) Zone: "+zone+" ("+offset.ShortString()+")");
      	       }
             }
           } 
         } finally{
           parser.close();
         }
      } catch (Exception exx) {
         JLogger.log.error("### Exception in GetTimeZonefromLogpoint: "+exx);
      } finally {  
        try {
          // is is non-null inside this block, so the stream is closed after parsing whether or not
          // parsing failed.
          is.close();
        } catch (IOException e1) {
      	  JLogger.log.error("### Exception in GetTimeZonefromLogpoint:Stream.close: "+e1);
        }
      }
    }

    // Either the zone offset in seconds or the -1 marker when nothing could be determined.
    return offset;
  }
   
  //=================================================================================================================================

  /**
   * Untersuche Flugspur nach Fehlerkriterien
   * Filtere Höhenwerte
   *   
   * \param flug                Pointer to JFlight or null (wenn null dann keine Eintragung in flug)
   * \param logpointlist        Liste der Logpoints
   */
  public static int ExamineFlight(JFlight flug, List<JLogpoint> logpointlist) {

    // Untersuche Höhenverhältnis	    
    int meandiff = 0, meanbaroheight = 0, meanheight = 0, maxHeight = 0, maxBaroHeight = 0;
    // igcinfo stays -1 only for an empty list, or when both mean heights are zero and no branch
    // below matches.
    int landeHeight = 0, startHeight = 0, igcinfo = -1;
    if (logpointlist.isEmpty()) return igcinfo;
	    
    // Mittelwerte und Maximalhoehen bestimmen
    for (int i = 0; i < logpointlist.size(); i++) {
      // Integer sums; meandiff becomes the average of baro minus GPS height and is later used to
      // rebuild one height from the other.
      meandiff += (logpointlist.get(i).baroHeight-logpointlist.get(i).height);
      meanbaroheight += (logpointlist.get(i).baroHeight);
      meanheight += (logpointlist.get(i).height);
  	  if (logpointlist.get(i).height>maxHeight) maxHeight = logpointlist.get(i).height;
  	  if (logpointlist.get(i).baroHeight>maxBaroHeight) maxBaroHeight = logpointlist.get(i).baroHeight;
    }

    // Integer division truncates the means toward zero.
    meandiff /= logpointlist.size();
    meanheight /= logpointlist.size();
    meanbaroheight /= logpointlist.size();      
    // Start and landing heights default to GPS heights; only the GPS-less case below switches them
    // to baro.
    startHeight = logpointlist.get(0).height;
    landeHeight = logpointlist.get(logpointlist.size() - 1).height;
	    
    if ((meanbaroheight!=0)&&(meanheight!=0)) {
      if (flug!=null) flug.igcinfo = 0;
	  igcinfo = 0;
    }
    if ((meanbaroheight==0)&&(meanheight!=0)) {
      //Kein Barohoehen Wert vorhanden:GPS Wert wird fuer beide Hoehen benutzt
      //startHeight und landungHeight bleiben dieselbe
      JLogger.log.debug("No Baroheight found");
      meandiff=0;
	  if (flug!=null) flug.igcinfo = 1;
      igcinfo = 1;
    }
    if ((meanbaroheight!=0)&&(meanheight==0)) {	       
      JLogger.log.debug("No GPSheight found");
      // kein main GPS Höhe Wert vorhanden: Barohöhe Wert wird für beide Höhen benutzt
      startHeight = logpointlist.get(0).baroHeight;
      landeHeight = logpointlist.get(logpointlist.size() - 1).baroHeight;
      // With baro data only, baro values replace the start, landing and maximum heights.
      maxHeight = maxBaroHeight;
      meandiff=0;
      if (flug!=null) flug.igcinfo = 2;
      igcinfo = 2;      
    }

    //-----------------------------------------------------------------------

    int ausreisser_count = 0;
    //-----------------------------------------------------------------------

    if (igcinfo==0) {
      // Fehlerhafte Datenpunkte in baro- or GPS-Höhe suchen
      List<Integer> baro_wrong = new ArrayList<Integer>();
      List<Integer> gps_wrong = new ArrayList<Integer>();
        	
      // Gradient Berechnen: Zu allererst von Punkt 90 zum Anfang des Fluges,
      // dann von Punkt 90 zum Ende des Fluges
      int start=90;
      // The backward pass starts at index 90, or at the last index for shorter tracks, and runs
      // down to 0. Each point is compared with the mean of itself and the following points over
      // about 30 s.
      if (start>=logpointlist.size()) start=logpointlist.size()-1;
      for (int i=start;i>=0;i--) {
        // Mittelwert ueber die folgenden ca. 30 Sekunden mit dem Punkt vergleichen
        meanbaroheight = 0;
        meanheight = 0;
        int tbase = 0;
        int j = 0;
        // Adds points until the newest one is at least 30 s after point i or the list ends; tbase
        // ends as that span in whole seconds.
        while ((tbase<30)&&(i + j < logpointlist.size())) {
          meanbaroheight += (logpointlist.get(i + j).baroHeight);
          meanheight += (logpointlist.get(i + j).height);
          tbase=(int)((logpointlist.get(i + j).time.GetMillisecondDelta(logpointlist.get(i).time))/1000.0);
          j++;
    	}
    	meanbaroheight /= j;
    	meanheight /= j;
    	// A point is flagged when it is more than 15 m per second of span away from the window
    	// mean, e.g. tbase 30 allows 450 m. tbase 0, with no later point at a different time,
    	// skips the test.
    	if (tbase!=0) {
    	  if ((Math.abs(meanbaroheight-logpointlist.get(i).baroHeight)>tbase*MAX_HEIGHT_DIFF)&&(!baro_wrong.contains(i))) baro_wrong.add(i);
    	  if ((Math.abs(meanheight-logpointlist.get(i).height)>tbase*MAX_HEIGHT_DIFF)&&(!gps_wrong.contains(i))) gps_wrong.add(i);  	     	  
    	}    	
      }
      
      // The forward pass, from the same start to the end, averages the preceding points instead.
      // tbase/2 is integer division, so a 31 s span allows 15*15 = 225 m, half the backward
      // tolerance.
      for (int i=start;i<logpointlist.size();i++) {
    	meanbaroheight = 0;
        meanheight = 0;
        int tbase = 0;
        int j = 0;
        while ((tbase<30)&&(i - j >=0)) {
    	  meanbaroheight += (logpointlist.get(i - j).baroHeight);
    	  meanheight += (logpointlist.get(i - j).height);
    	  tbase=(int)((logpointlist.get(i).time.GetMillisecondDelta(logpointlist.get(i - j).time))/1000.0);
    	  j++;
    	}
    	meanbaroheight /= j;
    	meanheight /= j;
    	if (tbase!=0) {
    	  if ((Math.abs(meanbaroheight - logpointlist.get(i).baroHeight)>tbase/2*MAX_HEIGHT_DIFF)&&(!baro_wrong.contains(i))) baro_wrong.add(i);
    	  if ((Math.abs(meanheight - logpointlist.get(i).height)>tbase/2*MAX_HEIGHT_DIFF)&&(!gps_wrong.contains(i))) gps_wrong.add(i);	   
        }
      }
      JLogger.log.info("ExamineFlight: Unreliable Datapoints Baro/GPS: "+baro_wrong.size()+"/"+gps_wrong.size());
	  // Ascending order means a flagged predecessor has already been repaired before its successor
	  // uses it as reference.
	  Collections.sort(gps_wrong);
	  Collections.sort(baro_wrong);
      
	  if (igcinfo==0) {
        // Korrigiere GPS / Baro Höhen Eintrag
	    int i = 0;
        // A GPS height flagged alone is rebuilt from baro. At index 0, or after a flagged baro, it
        // is baro minus meandiff. Otherwise it is the previous GPS height plus this step's baro
        // change, e.g. previous 1000 with baro 1010 to 1030 gives 1020. Points flagged in both
        // lists are skipped by i++.
        while (i < gps_wrong.size()) {
	      if (!baro_wrong.contains(gps_wrong.get(i))) {
	        if (gps_wrong.get(i)==0) {
	          logpointlist.get(gps_wrong.get(i)).height = logpointlist.get(gps_wrong.get(i)).baroHeight - meandiff;
	          gps_wrong.remove(i);        		 
	        } else {
	          if (!baro_wrong.contains(gps_wrong.get(i)-1)) {
                logpointlist.get(gps_wrong.get(i)).height = logpointlist.get(gps_wrong.get(i) - 1).height  +  
                		                                    (logpointlist.get(gps_wrong.get(i)).baroHeight - logpointlist.get(gps_wrong.get(i) - 1).baroHeight);                
                gps_wrong.remove(i);
	          } else {
	        	logpointlist.get(gps_wrong.get(i)).height = logpointlist.get(gps_wrong.get(i)).baroHeight - meandiff;    
                gps_wrong.remove(i);        			
	          }
		    }
          } else {
            i++; 
          }
		}  
   	  
        i = 0;
        // After the GPS loop, gps_wrong holds only indices flagged in both lists, so every
        // baro-only index is rebuilt here the same way from GPS, plus meandiff.
        while (i < baro_wrong.size()) {
          if (!gps_wrong.contains(baro_wrong.get(i))) {
            if (baro_wrong.get(i)==0) {
	          logpointlist.get(baro_wrong.get(i)).baroHeight = logpointlist.get(baro_wrong.get(i)).height + meandiff;
              baro_wrong.remove(i);        		 
	        } else {
	          if (!gps_wrong.contains(baro_wrong.get(i)-1)) {
            	logpointlist.get(baro_wrong.get(i)).baroHeight = logpointlist.get(baro_wrong.get(i)-1).baroHeight + 
            			                                         (logpointlist.get(baro_wrong.get(i)).height - logpointlist.get(baro_wrong.get(i)-1).height);   
            	baro_wrong.remove(i);        		    
	          } else {
	            logpointlist.get(baro_wrong.get(i)).baroHeight = logpointlist.get(baro_wrong.get(i)).height + meandiff;
                baro_wrong.remove(i);        			
	          }
		    }
          } else {
            i++;       	
          }
        }
	  } 

      // The counts left are points flagged in both series; those keep their original values.
      JLogger.log.info("ExamineFlight (filtered): Unreliable Datapoints Baro/GPS: "+baro_wrong.size()+"/"+gps_wrong.size());

    }

    //-----------------------------------------------------------------------

    if (((igcinfo==0)||(igcinfo==1))&&(logpointlist.size() > 100)) {
      
      // Untersuche Koordinaten
      boolean startpunkt;
      // Suche von der Flugmitte vorwärts
      int start=(logpointlist.size() / 2) - 10;
      // A 10-point window moves forward in steps of 10 from the middle of the track. It stops once
      // every consecutive pair in it is within MAX_DISTANCE_DIFF by JAirspace.CalcDistance, or
      // once it nears the end. This runs only for tracks with GPS positions and more than 100
      // points.
      do {
        startpunkt=true;
        start+=10;
        for (int i = start; i<start+10; i++) {
          final GeoPosition eins = new GeoPosition(logpointlist.get(i).lattitude,logpointlist.get(i).longitude); 			
          final GeoPosition zwei = new GeoPosition(logpointlist.get(i+1).lattitude,logpointlist.get(i+1).longitude);    	 
          if (JAirspace.CalcDistance(eins,zwei) > MAX_DISTANCE_DIFF) {
            startpunkt = false;
            JLogger.log.info("ExamineFlight: Move Startpoint for GPS filter");
          }
        }
      } while (!startpunkt && start < (logpointlist.size() - 20));	
        	
      // Forward from the clean start, a successor that is too far away is removed; i-- with the
      // loop's i++ re-checks the same point against its new successor.
      for (int i = start; i<logpointlist.size()-1; i++) {
        final GeoPosition eins = new GeoPosition(logpointlist.get(i).lattitude,logpointlist.get(i).longitude);
        final GeoPosition zwei = new GeoPosition(logpointlist.get(i+1).lattitude,logpointlist.get(i+1).longitude);	    
        if (JAirspace.CalcDistance(eins,zwei) > MAX_DISTANCE_DIFF) {
          logpointlist.remove(i + 1);
          ausreisser_count++;
          if (i>0) i--;
        } 	
      }
        			
      // Backward pass: a too-distant predecessor at i-1 is removed and i++ cancels the loop's
      // decrement. The loop stops at i = 2, so index 0 is never removed here.
      for (int i = start; i>1; i--) {
        final GeoPosition eins = new GeoPosition(logpointlist.get(i).lattitude,logpointlist.get(i).longitude);
        final GeoPosition zwei = new GeoPosition(logpointlist.get(i-1).lattitude,logpointlist.get(i-1).longitude);	    
        if (JAirspace.CalcDistance(eins,zwei) > MAX_DISTANCE_DIFF) {
          logpointlist.remove(i - 1);
          ausreisser_count++;
          if (i<logpointlist.size()-1) i++;
        } 	
      }
    }
        	
    if (ausreisser_count>0) JLogger.log.info("ExamineFlight: "+ausreisser_count+" not reliable datapoint(s)");
 	 
    //-----------------------------------------------------------------------

    if (flug!=null) {
      // These come from the classification above, GPS-based unless only baro data exists; they
      // replace the barometric start and landing heights set during import.
      flug.maxHeight.SetOriginal(maxHeight);
      flug.startHeight.SetOriginal(startHeight);
      flug.landingHeight.SetOriginal(landeHeight);
      // Zeitzone immer über AskGeo bestimmen
      // UTC Korrektur eintragen, wenn eine Zeitzone ermittelt wurde
      JFlightTime utc = GetTimeZonefromLogpoint(logpointlist.get(0),flug.date.Get());
      if (utc.second!=-1) flug.UTCCorrection.Set(utc);
 	     
      // Errechne mittlere Geschwindigkeit
      if (flug.olc.category!=-1) flug.avgspeed.SetOriginal((int) (100*((flug.olc.FlightDistance[flug.olc.category]/1000.0)/(flug.duration.Get().GetSeconds()/3600.0))));
      else flug.avgspeed.SetOriginal(0);  	      
      flug.DetermineHeightGain();
    }    
        	
    //-----------------------------------------------------------------------

    // Errechne Geschwindigkeit für jeden Punkt
    JLogger.log.debug("ExamineFlight: Calculate Speed");
    // For each point, later points are tried until CalcSpeed is positive or the end is reached.
    // Points i to i+step-1 get speeds ramped linearly from the previous result, e.g. last 10, new
    // 20, step 2 gives 15 and 20. A negative result sets them to 0, and the last point is never
    // assigned here.
    double lastspeed = 0.0;
    for (int i=0;i<logpointlist.size()-1;i++) {
      int step=0;
      double speed=0.0;
      do {
        step++;
        speed = logpointlist.get(i+step).CalcSpeed(logpointlist.get(i));
	  } while ((speed<=0)&&((i+step)<logpointlist.size()-1));
      if (speed>=0) {
        for (int j=0;j<step;j++)	logpointlist.get(i+j).gpsspeed = lastspeed+((speed-lastspeed)/step)*(j+1);
      } else {
        for (int j=0;j<step;j++) logpointlist.get(i+j).gpsspeed = 0.0;        		
      }
      lastspeed = speed;
    }
    
    //-----------------------------------------------------------------------    
     
    // Errechne Heading für jeden Punkt
    JLogger.log.debug("ExamineFlight: Calculate Heading");
    // A heading of exactly 180.0 is treated as none; later points are tried until another value
    // appears, which is copied to points i to i+step-1, otherwise they get 0.
    for (int i=0;i<logpointlist.size()-1;i++) {
      int step=0;
      double heading=0.0;
      do {
        step++;
        heading = logpointlist.get(i+step).CalcHeading(logpointlist.get(i));
	  } while ((heading==180.0)&&((i+step)<logpointlist.size()-1));
      if (heading!=180.0) {
        for (int j=0;j<step;j++) logpointlist.get(i+j).gpsheading = heading;
      } else {
        for (int j=0;j<step;j++) logpointlist.get(i+j).gpsheading = 0.0;
      }
    }    
    
    // The same code that import passes on: -1 empty or no heights, 0 both, 1 GPS only, 2 baro
    // only.
    return igcinfo;           	  
  }
   
  //=================================================================================================================================
  
  /**
   * Exports Flug aus ZenveFen als IGC
   *
   * \param path   - Pfadangabe (wird mit "/" koorigiert)
   * \param UID    - User Identifikation
   * \param flightofday - Flugnummer am Tag
   * \Param flug   - der zu exportierende Flug
   */
  public static void ExportIGC(String path, String UID, int flightofday, JFlight flug, String hardwareid, String hardwareversion, String firmwareversion, String serialnr) {

    // Nothing is written for a flight without logpoints.
    if (flug.logpointlist.size()>0) {
        
      // Pads the user id to exactly three characters: short ids are filled from "123", longer ones
      // truncated, e.g. "AB" becomes "AB1".
      UID = UID+"123";
      UID = UID.substring(0,3);
      
      // Flugnummer wird mit IGC-max. 99 abgeschnitten!
      if (flightofday>99) flightofday=99;
      // Values below 1 become 1, so the two-digit flight number field in the file name stays
      // within 01 to 99.
      if (flightofday<1) flightofday=1;
        	
      // IGC-Filename
      String filename = flug.date.Get().IGCString()+"-"+ZenveFenIgcID+"-"+UID+"-"+String.format("%02d",flightofday)+".igc";

      // Backslash am Pfad-Ende kontrollieren
      if (!path.endsWith("/")&&!path.endsWith("\\")) path = path + "/";
        	
      // IGCFile öffnen 
      TFile filehandle = new TFile(path+filename);
      JLogger.log.debug("ExportIGC:"+filehandle.getAbsolutePath());
      FileWriter igcwriter;
      try {
        // append=false overwrites an existing file of the same name; FileWriter writes in the
        // platform default charset.
        igcwriter = new FileWriter(filehandle,false);
        try {
          // HRecord Datumsformat DDMMYY
          String year = String.valueOf(flug.date.Get().year);
          // The H record date is DDMMYY: a four-digit year keeps its last two digits, and month
          // and day get a leading zero.
          if (year.length()==4) year = year.substring(2);
          String month = String.valueOf(flug.date.Get().month); 
          if (month.length()==1) month = "0"+month;
          String day = String.valueOf(flug.date.Get().day);
          if (day.length()==1) day = "0"+day;
        	  
          // The A record carries the id, program revision and the hardware, firmware and serial
          // strings; every line ends in CR LF.
          igcwriter.write("A"+ZenveFenIgcID+" ZenveFen R"+JCommon.getRevision()+","+hardwareid+",V"+firmwareversion+","+hardwareversion+",S/N"+serialnr+"\r\n");
          igcwriter.write("HFDTE"+day+month+year+"\r\n");
          igcwriter.write("HOPLTPILOT: "+flug.pilot.Get()+"\r\n");
          igcwriter.write("HOGTYGLIDERTYPE: "+flug.gliderTyp.Get()+"\r\n");
          igcwriter.write("HOGIDGLIDERID: "+flug.gliderID.Get()+"\r\n");
          igcwriter.write("HODTM100GPSDATUM: WGS84\r\n");
	
          for (int i = 0; i<flug.logpointlist.size(); i++) {
            double latitude  = flug.logpointlist.get(i).lattitude;
            char latid='N';
            if (latitude<0) {
              latitude*=-1;
              latid='S';
            }
            // in 1/1000 minutes, so that rounding cannot give 1000 (e.g. 22'59.9996 -> 23'00.000)
            long t = Math.round(latitude*60000);
            // From the rounded total: d is whole degrees, m whole minutes and s thousandths of a
            // minute; e.g. 47.20575 gives t = 2832345, d 47, m 12, s 345.
            int d = (int)(t/60000);
            int m = (int)((t%60000)/1000);
            int s = (int)(t%1000);
            double longitude = flug.logpointlist.get(i).longitude;
            char lonid='E';
            if (longitude<0) {
              longitude*=-1;
              lonid='W';
            }
            long t1 = Math.round(longitude*60000);
            int d1 = (int)(t1/60000);
            int m1 = (int)((t1%60000)/1000);
            int s1 = (int)(t1%1000);
            // Fields are padded to the widths the importer reads back: 2+2+3 latitude digits,
            // 3+2+3 longitude digits, the fix letter, then five-digit pressure and GPS altitudes.
            igcwriter.write("B"+flug.logpointlist.get(i).time.IGCString()+String.format("%02d", d)+
                    String.format("%02d", m)+String.format("%03d", s)+latid
                    +String.format("%03d", d1)+String.format("%02d", m1)+String.format("%03d", s1)+lonid
                    +flug.logpointlist.get(i).fixtype+String.format("%05d", flug.logpointlist.get(i).baroHeight)+
                    String.format("%05d", flug.logpointlist.get(i).height)+"\r\n");
          }
          igcwriter.flush();
        } catch (IOException ex) {
          JLogger.log.error("###Exception in ExportIGC: "+ex);
        } finally {
          // The writer is closed in finally, whether or not a write failed; a failure to open or
          // close it is logged by the outer catch.
          igcwriter.close();
        }
           
      } catch (IOException e1) {
    	  JLogger.log.error("###Exception in ExportIGC: "+e1);
      }	        
	}
  }
  
}
