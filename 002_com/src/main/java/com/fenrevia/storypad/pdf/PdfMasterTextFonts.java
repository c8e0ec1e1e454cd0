package com.fenrevia.storypad.pdf;

import com.fenrevia.utils.StripTags;

import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.jpedal.fonts.Fonts;
import org.jpedal.utils.repositories.Vector_Int;
import org.jpedal.utils.repositories.Vector_String;
import org.jpedal.utils.repositories.Vector_boolean;

/**
 * Simple class to hold the details about fonts
 */
public class PdfMasterTextFonts {
	
    /** font details for master, break and text fonts */
	private Vector_boolean masterIsExclusive = new Vector_boolean();
	private Vector_Int textMinimumSize = new Vector_Int();
	private Vector_boolean breakIsExclusive = new Vector_boolean();
	private Vector_String textMandatoryValues = new Vector_String();
	private Vector_String master_font_families = new Vector_String();
	private Vector_Int textMaximumSize = new Vector_Int();
	private Vector_String masterExclusionValues = new Vector_String();
	private Vector_String master_font_sizes = new Vector_String();
	private Vector_String text_font_families = new Vector_String();
	private Vector_String break_font_sizes = new Vector_String();
	private Vector_String break_font_families = new Vector_String();
	private Vector_String textExclusionValues = new Vector_String();
	private Vector_Int masterFontIDS = new Vector_Int();
	private Vector_String breakExclusionValues = new Vector_String();
	private Vector_Int masterMaximumSize = new Vector_Int();
	//flag to show if it can strap out
	private Vector_boolean strapFlag = new Vector_boolean();
	
	private Vector_Int breakMaximumSize = new Vector_Int();
	private Vector_Int textMaxLineCount = new Vector_Int();
	private Vector_Int breakMinimumSize = new Vector_Int();
	private Vector_Int breakMinLineCount = new Vector_Int();
	private Vector_Int masterMinimumSize = new Vector_Int();
	private Vector_Int breakMaxLineCount = new Vector_Int();
	private Vector_Int masterMinLineCount = new Vector_Int();
	private Vector_boolean textIsExclusive = new Vector_boolean();
	private Vector_Int masterMaxLineCount = new Vector_Int();
	private Vector_String text_font_sizes = new Vector_String();
	private Vector_Int textMinLineCount = new Vector_Int();
	private Vector_Int textFontIDS= new Vector_Int();
	private Vector_String masterMandatoryValues= new Vector_String();
	private Vector_String textAllCapsList= new Vector_String();
	private Vector_String breakMandatoryValues= new Vector_String();
	private Vector_String breakAllCapsList= new Vector_String();
	private Vector_Int breakFontIDS= new Vector_Int();
	private Vector_String masterAllCapsList= new Vector_String();
	
	private int text_font_count=0;
	private int master_font_count=0;
	private int break_font_count = 0;
	
	/**
	 * read the font details from the list of font elements
	 */
	public PdfMasterTextFonts(List headerFontDetails) {
		
		int count = headerFontDetails.size();
		
		String fontType;
		String family,size;
		
		boolean isExclusive=false;
		
		for(int ii=0;ii<count;ii++){
			
			final Element fontDetails= (Element) headerFontDetails.get(ii);
			
			//get font details
			fontType=fontDetails.getAttributeValue("Type").toLowerCase();
			 family=fontDetails.getAttributeValue("Family");
			 size=fontDetails.getAttributeValue("Sizes");
			 String canStrap=fontDetails.getAttributeValue("Allow_as_strap");
			 
			
			String exclusive = fontDetails.getAttributeValue("IsExclusive");
			// Any value containing "true" in any case counts as exclusive; a missing attribute
			// would make this call fail, so every element needs each attribute read here.
			if(exclusive.toLowerCase().indexOf("true")!=-1) //check in lower case
				isExclusive=true;
			else
				isExclusive=false;
			
			String minSizeTxt = fontDetails.getAttributeValue("MinTextLength");
			int minimumSize=0;
			// An empty length attribute means 0, which the size and line checks treat as no limit;
			// non-numeric text throws NumberFormatException.
			if(minSizeTxt.length()>0)
				minimumSize=Integer.parseInt(minSizeTxt);
			
			String maxSizeTxt = fontDetails.getAttributeValue("MaxTextLength");
			int maximumSize=0;
			if(maxSizeTxt.length()>0)
				maximumSize=Integer.parseInt(maxSizeTxt);
			
			String upperOnly=fontDetails.getAttributeValue("Must_be_caps").toLowerCase();
		
			String mandatoryValues=fontDetails.getAttributeValue("Mandatory");
			String exclusionList=fontDetails.getAttributeValue("Exclusion");
			
			//min and max number of allowed lines
			String minLineText=fontDetails.getAttributeValue("MinLineLength");
			int minAllowedLines=0;
			if(minLineText.length()>0)
				minAllowedLines = Integer.parseInt(minLineText);
			
			String maxLineText=fontDetails.getAttributeValue("MaxLineLength");
			int maxAllowedLines=0;
			if(maxLineText.length()>0)
				maxAllowedLines = Integer.parseInt(maxLineText);
			
			//save details in correct store
			if(fontType.indexOf("master_font")!=-1){
				master_font_count++;
				
				// The stored ID is the element's position in the whole header list, so IDs within
				// one category can have gaps, for example 0, 3, 4.
				masterFontIDS.addElement(ii);
				master_font_families.addElement(family);
				master_font_sizes.addElement(size);
				
				// Strap flags are kept only for master fonts, so getStrapFlag indexes by master
				// entry position, not by the element position stored in masterFontIDS.
				if(canStrap.indexOf("false")!=-1)
					strapFlag.addElement(false);
				else
					strapFlag.addElement(true);
				
				masterIsExclusive.addElement(isExclusive);
				masterMinimumSize.addElement(minimumSize);
				masterMaximumSize.addElement(maximumSize);
				masterAllCapsList.addElement(upperOnly);
				masterMandatoryValues.addElement(mandatoryValues);
				masterExclusionValues.addElement(exclusionList);
				
				masterMinLineCount.addElement(minAllowedLines);
				masterMaxLineCount.addElement(maxAllowedLines);
				
			}else if(fontType.indexOf("break_font")!=-1){
				break_font_count++;
				
				breakFontIDS.addElement(ii);
				break_font_families.addElement(family);
				break_font_sizes.addElement(size);
				breakIsExclusive.addElement(isExclusive);
				breakMinimumSize.addElement(minimumSize);
				breakMaximumSize.addElement(maximumSize);
				breakAllCapsList.addElement(upperOnly);
				breakMandatoryValues.addElement(mandatoryValues);
				breakExclusionValues.addElement(exclusionList);
				breakMinLineCount.addElement(minAllowedLines);
				breakMaxLineCount.addElement(maxAllowedLines);
				
			}else if(fontType.indexOf("text_font")!=-1){
				text_font_count++;
				textFontIDS.addElement(ii);
				text_font_families.addElement(family);
				text_font_sizes.addElement(size);
				textIsExclusive.addElement(isExclusive);
				textMinimumSize.addElement(minimumSize);
				textMaximumSize.addElement(maximumSize);
				textAllCapsList.addElement(upperOnly);
				textMandatoryValues.addElement(mandatoryValues);
				textExclusionValues.addElement(exclusionList);
				textMinLineCount.addElement(minAllowedLines);
				textMaxLineCount.addElement(maxAllowedLines);
			}
		}
	}
	
	/**
	 * create an empty store
	 */
	public PdfMasterTextFonts() {

	}
	
	/**
	 * test for break font returns -1 if not - number is the Id of the break font
	 */
	final public int isBreakFont(String excludeList,int lineLength,int minimumLineCount,int lineID,boolean wholeTextBlock,String testFont, String textToTest) {

		/** test for values in strapping table */
		return testFont(break_font_count,false,excludeList,lineLength,minimumLineCount,lineID,wholeTextBlock,testFont,textToTest,breakMinLineCount,breakMaxLineCount,break_font_families,break_font_sizes,breakFontIDS,breakAllCapsList,breakIsExclusive,breakMinimumSize,breakMaximumSize,breakMandatoryValues,breakExclusionValues);
	}
	
	/**
	 * test for master font returns -1 if not - number is the Id of the master font
	 */
	final public int isMasterFont(String excludeList,int lineLength,int minimumLineCount,int lineID,boolean wholeTextBlock,String testFont, String textToTest) {

		/** test for values in strapping table */
		return testFont(master_font_count,true,excludeList,lineLength,minimumLineCount,lineID,wholeTextBlock,testFont,textToTest,masterMinLineCount,masterMaxLineCount,master_font_families,master_font_sizes,masterFontIDS,masterAllCapsList,masterIsExclusive,masterMinimumSize,masterMaximumSize,masterMandatoryValues,masterExclusionValues);
	}
	
	/**
	 * get the strap flag
	 */
	final public boolean getStrapFlag(int fontID) {
		// fontID must be a master entry index below master_font_count.
		return this.strapFlag.elementAt(fontID);
	}
	
	
	/**
	 * test for text font returns -1 if not - number is the Id of the text font
	 */
	final public int isTextFont(String excludeList,int lineLength, int minimumLineCount, int lineID,boolean wholeTextBlock,String testFont, String textToTest) {
		
		/** test for values in strapping table */
		return testFont(text_font_count,false,excludeList,lineLength,minimumLineCount,lineID,wholeTextBlock,testFont,textToTest,textMinLineCount,textMaxLineCount,text_font_families,text_font_sizes,textFontIDS,textAllCapsList,textIsExclusive,textMinimumSize,textMaximumSize,textMandatoryValues,textExclusionValues);
	}
	
	/**
	 * generic test - see if any mandatory/exclusion value is in the text, if no values returns emptyString
	 */
	final private boolean testForValue(String delimiter,String textToCheck,String stringToTest,boolean emptyString){
		boolean passed=false;
		
		StringTokenizer countTokens=new StringTokenizer(stringToTest,delimiter);
		int tokenCount=countTokens.countTokens();
		String textToTest="";
		if(tokenCount!=0){
			String tempString;
			StringTokenizer exclusionList=new StringTokenizer(stringToTest,delimiter);
			
			while(exclusionList.hasMoreTokens()){
				tempString=exclusionList.nextToken().trim();
				
				// Any single token found anywhere in the text makes the test true; blank tokens
				// are ignored. The delimiter is the caller's excludeList, so tokens are split on
				// those characters.
				if((tempString.length()>0) & (textToCheck.indexOf(tempString)!=-1))
					passed=true;
			}
			
		}else
			if(emptyString)
				passed=true;
		return passed;
	}
	
	/**
	 * generic string test for master/break or text
	 */
	final private int testFont(int fontCount,boolean masterString,String excludeList,final int lineLength,int minLineLengthPt,int lineID,boolean wholeTextBlock,String testFont, String textToTest,Vector_Int minLineCount,Vector_Int maxLineCount,Vector_String master_font_families,Vector_String master_font_sizes,Vector_Int masterFontIDS,Vector_String masterAllCapsList,Vector_boolean masterIsExclusive,Vector_Int masterMinimumSize,Vector_Int masterMaximumSize,Vector_String mandatoryValues,Vector_String exclusionValues) {

		/** test for values in strapping table */
		boolean passed = false;
		String currentFontFamily;
		String currentFontSize;
		boolean testExclusion=false;
		int result=-1;
		
		if(fontCount>0){
			//easy test first - do we need to be caps
			final boolean upperCasedOnly=nextTextIsCaps(textToTest);
			
			//get fontname for text we are testing once
			currentFontFamily=Fonts.extractFontName(testFont);

			//now test
			for(int ii=0;ii<master_font_families.size();ii++){

				// Fonts are tried in the order they were read; the first one whose result stays at
				// 0 or above ends the loop, but a negative result from one font can be replaced by
				// a later font.
				boolean familyMatches=master_font_families.elementAt(ii).equals(currentFontFamily);
						
				if(familyMatches){
					currentFontSize=master_font_sizes.elementAt(ii);
					boolean sizeOK=testFontSize(testFont,currentFontSize);	
						
					if(sizeOK){
							// A font with no mandatory values passes this test (emptyString true);
							// one with no exclusion values passes the next test, because
							// testForValue returns false there and it is negated.
							passed=testForValue(excludeList,textToTest,mandatoryValues.elementAt(ii),true);
							
								if(passed){
									passed=!testForValue(excludeList,textToTest,exclusionValues.elementAt(ii),false);

									if(passed){
										result=masterFontIDS.elementAt(ii);
										if(masterIsExclusive.elementAt(ii))
											testExclusion=true;

										int thisCount;
										int extractedSize;

										//get text size for current section
										if((!wholeTextBlock)){
											String parsedTextToTest=extractText(textToTest,currentFontFamily,currentFontSize);
											// Tags and user tags are stripped before the length is
											// counted, so only visible characters are compared
											// with the limits.
											extractedSize= StripTags.stripUserTags(StripTags.strip(parsedTextToTest,true)).trim().length();
										}else{
											extractedSize= StripTags.stripUserTags(StripTags.strip(textToTest,true)).trim().length();
										}

										//check against minimum and maximum
										int fontMinimum=masterMinimumSize.elementAt(ii);
										int fontMaximum=masterMaximumSize.elementAt(ii);
										
										if(fontMinimum>0)
											thisCount=fontMinimum;
										else
											thisCount=minLineLengthPt;
										
										// thisCount is the font's own minimum when one is set,
										// else the caller's minimum, so a font minimum of 0 falls
										// back to minLineLengthPt.
										if(thisCount>extractedSize)
											result=-3;
											
										if((fontMaximum>0)&&(fontMaximum<extractedSize))
											result=-3;

										/**
										 * check for constraints on caps/line count
										 */
										if(!wholeTextBlock){
										
											// This caps check only runs when testing a section,
											// not the whole block, and it overwrites any earlier
											// -3 with -1.
											if((masterAllCapsList.elementAt(ii).indexOf("true")!=-1)&&(!upperCasedOnly))
												result=-1;
										
											int minLines=minLineCount.elementAt(ii);
											int maxLines=maxLineCount.elementAt(ii);
										
											// Line limits of 0 mean no limit. -5 marks too few
											// lines and -4 too many; being set later, -4 wins over
											// -5, and both override -3 and the -1 from the caps
											// test.
											if((minLines>0)&&(lineLength<minLines))
												result=-5;
										
											if((maxLines>0)&&(lineLength>maxLines))
												result=-4;
										}

									}//if passed exclusion
								}//if(passed - so far means passed all non-exclusion parts of test)
							
					}//if size matches
					
				}//if family matches
				
				/** break out when a font has matched */
				if(result>-1)
					ii=master_font_families.size()+1;
			}//loop through possible additional fonts
		}else{
			// With no fonts defined for this category, the result is always -1, before the
			// exclusivity rule is applied.
			return -1; //force to start new text area if no fonts are defined
		}
		
		/** exclusive fonts are not allowed after the first line */
		if((testExclusion==true)&&(lineID>1))
			result=-2;
		return result;
	}
	
	/**
	 * return true if text is capital only
	 */
	final private boolean nextTextIsCaps(String textString) {
		boolean isCaps = true;
		
		//a space is not a lowercase char so we can skip it
		final int spaceCode = 32 ;

		String initialString= StripTags.strip(textString,true);
		
		StringBuffer showString= new StringBuffer(initialString);
		
		int charCount = showString.length();
		char current;
		for (int i = 0; i < charCount; i++) {
			
			current=showString.charAt(i);
			/** stop at the first lowercase letter */
			if((current!=spaceCode)&&(Character.isLetter(current))&& (Character.isLowerCase(current))){
				// Setting i to charCount ends the loop early.
				i=charCount;
				isCaps = false;
			}
		}
		return isCaps;
	}
	
	/**
	 * extract text from html adding only if in font/size
		 
	 */
	final private String extractText(String html,String fontName,String fontSize){
		
		//get tokenizer broken on <> but return tags
		StringTokenizer textTokens= new StringTokenizer(html,"<>",true);
		String token="";
		String collatedString="";

		boolean matched=false, startCompleted=false;
				
		//navigate to the opening font tag for this font and size
		while((textTokens.hasMoreTokens())&&(!matched)){

			token=textTokens.nextToken();

			if(token.startsWith("FONT")){

				// The opening tag must carry a style and name the font, and its size must match
				// the allowed sizes. If none matches, nothing is collected and an empty string
				// comes back.
				if((token.indexOf("style=")!=-1)&&(token.indexOf(fontName)!=-1)){
					if(testFontSize(token,fontSize)){
						collatedString="<"+token;
						matched=true;
					}
				}
			}
		}

		//now collect text until the ending font tag (else exit loop when all text is parsed)
		while((textTokens.hasMoreTokens())&&(!startCompleted)){

			token=textTokens.nextToken();

			/**
			 * stop at a font face tag which names another font or has a size not allowed
			 */
			if((token.length()>1)&&(token.startsWith("FONT face=\""))&&((token.indexOf(fontName)==-1 ) | (!testFontSize(token,fontSize)))){
				startCompleted=true;
			}else
			collatedString +=token;
		}

		return collatedString;
	}


	final private boolean testFontSize(String testString, String possibleFonts) {

		boolean fontMatched = false;

			int currentFontSize = Fonts.extractFontSize(testString);

			// Sizes use one form only, tested in this order: empty means any size, "a-b" is an
			// inclusive range (10-14 accepts 10 and 14), "a,b,c" is a list, ">n" and "<n" are
			// strict bounds (">12" rejects 12), otherwise a single exact size.
			if (possibleFonts.length() < 1) //assume true if no font defined
				fontMatched = true;
			else {
				if (possibleFonts.indexOf("-") != -1) { //check range
					int dashPosition = possibleFonts.indexOf("-");

					String smallerSize = possibleFonts.substring(0, dashPosition).trim();
					String largerSize = possibleFonts.substring(dashPosition + 1, possibleFonts.length()).trim();

						// Bad numbers in the size string throw NumberFormatException instead of
						// giving false.
						if ((currentFontSize >= Integer.parseInt(smallerSize))
								& (currentFontSize <= Integer.parseInt(largerSize)))
							fontMatched = true;
				} else 

					if (possibleFonts.indexOf(",") != -1) { //check for list
					
						StringTokenizer sizeList = new StringTokenizer(possibleFonts, ",");
	
						while ((!fontMatched) && (sizeList.hasMoreTokens())) {
	
							int currentTest = Integer.parseInt(sizeList.nextToken().trim());
	
								if (currentFontSize == currentTest) {
									fontMatched = true;
								}
						}
					} else { //check others
						if (possibleFonts.indexOf(">") != -1) {
							String minimumFont = possibleFonts.substring(possibleFonts.indexOf(">") + 1, possibleFonts.length()).trim();

								if (currentFontSize > Integer.parseInt(minimumFont))
									fontMatched = true;
						} else {
							if (possibleFonts.indexOf("<") != -1) {
								String maxFont = possibleFonts.substring(possibleFonts.indexOf("<") + 1, possibleFonts.length()).trim();

									if (currentFontSize < Integer.parseInt(maxFont))
										fontMatched = true;
	
							} else
								if (currentFontSize == Integer.parseInt(possibleFonts)) 
									fontMatched = true;
							
	
						}
					}
			}

		return fontMatched;
	}

}
