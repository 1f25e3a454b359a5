package com.selvetix.owlUSB.VIEW;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class lang
{
	/**
	 * Only EN, ES and FR get phrase lists in GenerateLanguages.
	 */
	public enum Languages
	{
		EN,
		ES,
		FR,
		IT,
		DE
	}
	
	// Language selected on start
	private static Languages Selected = Languages.EN;

	private static Map<String, Integer> Phrase = new HashMap<String, Integer>();
	
	private static Map<Languages, ArrayList<String>> Lang = new HashMap<Languages, ArrayList<String>>();
	
	
	// Access translated word
	public static String Translate(String S)
	{
		ArrayList<String> Language = Lang.get(Selected);
		// A key missing from Phrase gives null, and unboxing it throws NullPointerException.
		int index = Phrase.get(S);
		return Language.get(index);
	}
	
	// Generate language arrays
	public static void GenerateLanguages()
	{
		// Generate index for word placement
		GenIndex();
		
		// Generate individual languages
		Lang.put(Languages.EN,GenLang("EN"));
		Lang.put(Languages.ES,GenLang("ES"));
		Lang.put(Languages.FR,GenLang("FR"));
	}
	
	// Generate Map with integer (line in lang file) for each String corresponding to GUI reference
	private static void GenIndex()
	{
		// Each number is the zero-based line in the .lang file. For example, "Title" is the first
		// line, and every file needs at least 31 lines.
		Phrase.put("Title", 0);
		Phrase.put("LiveHeader", 1);
		Phrase.put("CurEnergy", 2);
		Phrase.put("CurCost", 3);
		Phrase.put("CurCO2", 4);
		Phrase.put("Mode", 5);
		Phrase.put("Energy", 6);
		Phrase.put("Cost", 7);
		Phrase.put("Waiting", 8);
		Phrase.put("Usage", 9);
		Phrase.put("Search", 10);
		Phrase.put("Ready", 11);
		Phrase.put("HistHeader", 12);
		Phrase.put("DayHeader", 13);
		Phrase.put("WeekHeader", 14);
		Phrase.put("MonthHeader", 15);
		Phrase.put("YearHeader", 16);
		Phrase.put("Reload", 17);
		Phrase.put("Export", 18);
		Phrase.put("DataLoad", 19);
		Phrase.put("Configuration", 20);
		Phrase.put("VoltSet", 21);
		Phrase.put("PFSet", 22);
		Phrase.put("CO2Set", 23);
		Phrase.put("Currency", 24);
		Phrase.put("Import", 25);
		Phrase.put("SaveSettings", 26);
		Phrase.put("Timespan", 27);
		Phrase.put("Date", 28);
		Phrase.put("YearButton", 29);
		Phrase.put("Language", 30);
	}
	
	// Read language file into array for specified language
	private static ArrayList<String> GenLang(String L)
	{
		ArrayList<String> AL = new ArrayList<String>();
		// The file must be on the classpath under /langs/. A missing file makes
		// getResourceAsStream return null, and the reader constructor then throws.
		InputStreamReader is = new InputStreamReader(lang.class.getResourceAsStream("/langs/"+ L + ".lang"));
		BufferedReader reader = new BufferedReader(is);

		String S = "";
		// The reader, and the file's stream under it, is closed once it has been read.
		try (reader)
		{
			while ((S = reader.readLine()) != null) 
			{
				AL.add(S);
			}
			return AL;
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return AL;
	}

	public static void SetLang(String S)
	{
		// An unknown name throws IllegalArgumentException here, before anything is queued, so the
		// selection stays unchanged.
		Selected = Languages.valueOf(S);
		String SQL = "UPDATE Settings SET Value='" + S + "' WHERE SettingName = 'Lang'";
		// Inserted at the front so it runs before statements already waiting in the queue.
		CommonData.SQLQueue.add(0,SQL);
	}
	
	// Get the abbreviation (not full language name) for the selected language
	public static String GetLang()
	{
		return Selected.toString();
	}
}
