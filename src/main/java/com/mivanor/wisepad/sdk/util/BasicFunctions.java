/*
 * Static helpers for padding strings and converting text, bytes and hex, for reading and editing
 * simple tag-length-value fields in hex strings, for formatting and checking amounts, e-mail
 * addresses and times, and for small numeric checks. The methods keep no state. Apart from
 * stringToHex, which delegates to byteToHex, none of them calls another, so each can be used on
 * its own.
 */
package com.mivanor.wisepad.sdk.util;

import android.net.ParseException;
import android.util.Log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BasicFunctions {

	
	/**
	 * Adds chr once for each character str is short of length, prepending when back is true and
	 * appending otherwise. For example, ("7","0",3,true) gives "007". A str already at or past
	 * length comes back unchanged, and a chr longer than one character makes the result longer
	 * than length.
	 */
	public static String PaddString(String str,String chr,int length,Boolean back)
	{
		int paddcount=length-str.length();
		for(int paddcounter=0;paddcounter<paddcount;paddcounter++)
		{
			if(back)
			{
			str=chr+str;
			}
			else
			{
			str=str+chr;	
			}
		}
		return str;
	}
	
	/**
	 * This method is to replace existing data of tag in data string with new replace string.
	 *<p>for eg:- </p><p>data:- 50022A0101218201008407A000000291010100950500001000009A032018149C01015F980100</p>
	 *<p>tag:- 5F 98</p>
	 *<p>string to replace:- 200</p>  
	 */
	public static String alterTag(String data,String tag,String stringtoreplace)
	{
		StringBuilder sb = new StringBuilder(data);
		String ucdata_string=data.toUpperCase();
		String uctag=tag.toUpperCase();
		
		// Only the first match is edited, and the tag may be matched anywhere in the string,
		// including inside another field's value.
		int position=ucdata_string.indexOf(uctag);
		
		Log.e("PinpadDemo", "position: "+position);
		
		if(position!=-1)
		{
			int len=0;
			// The two hex characters after the tag give the old value's length in bytes, and
			// doubling that gives the number of hex characters. In the Javadoc example, 01 follows
			// 5F98, so the two characters 00 become 200 and the result ends in 5F9801200, with the
			// length characters left as they were.
			String s= ucdata_string.substring(position+uctag.length(),position+uctag.length()+2);
			
			
			len=Integer.parseInt(s, 16);
			len=len*2;
			// The edit goes into sb, which was built from the original data, so text outside the
			// replaced span keeps its case; positions still line up because uppercasing hex text
			// does not change its length.
			sb.replace(position+uctag.length()+2,position+uctag.length()+len+2,stringtoreplace);
		}
		
		return sb.toString();
	}
	
	/**
	 * This method is to store existing tags and data in a hashmap
	 * <p>Use this method when checking list of tags</p>
	 */
	public static HashMap<String, String> getTags(String data2)
	{
		
		if(data2==null)
		{
			return null;
		}
		HashMap<String, String> tags_data_map=new HashMap<String, String>();
		
		int datalen=data2.length();
		// Each pass reads a one-byte tag (two hex characters) and a one-byte length (the next
		// two), stores the whole field, meaning tag, length and value, under the tag, and cuts
		// that field off the front. For example, "5A021234" stores "5A" -> "5A021234". A repeated
		// tag keeps its last field, an empty string gives an empty map, and a truncated or non-hex
		// field makes the whole result null.
		while(datalen>0)
		{
		
			try{ int len;
			String s= data2.substring(2,4);
			
			
			len=Integer.parseInt(s, 16);
			len=len*2;
			
			tags_data_map.put(data2.substring(0, 2), data2.substring(0, len+4));
			
			data2=data2.substring(len+4);
			
			}catch(Exception e)
			{
				return null;
			}
			datalen=data2.length();
		}
		return tags_data_map;
	}
	
	/**
	 * convert string to bin-to-hex
	 */
	public static String stringToHex(String text)
	{
		// getBytes() uses the default charset, so a character outside ASCII can turn into more
		// than one byte.
		return byteToHex(text.getBytes());
	}
	
	
	/**
	 * convert bytes to hex string
	 */
	public static String byteToHex(byte bytes[])
	{
		String hex;
		// An empty array gives null, not an empty string.
		if(bytes.length <= 0)
			return null;
		StringBuffer stringbuffer = new StringBuffer();
		int j = 0;
		do
		{
			if(j >= bytes.length)
				break;
			// The & 0xff maps a negative byte into 0..255, so -1 becomes "ff" and is not
			// sign-extended; a single digit gets a leading zero so that every byte takes exactly
			// two characters.
			hex = Integer.toHexString(bytes[j] & 0xff);
			if(hex.length() == 1)
				hex = (new StringBuilder()).append("0").append(hex).toString();
			stringbuffer.append(hex);
			j++;
		} while(true);
		return stringbuffer.toString();
	}
	
	
	public static String AsciiToBinary(String str)
	{
		byte[] bytes = str.getBytes();
		StringBuilder binary = new StringBuilder();
		for (byte b: bytes)
		{
		   // Tests bit 7 and then shifts left, eight times for each byte, which writes the bits
		   // most significant first; 'A' (65) gives 01000001.
		   int val = b;
		   for (int i = 0; i < 8; i++)
		   {
		      binary.append((val & 128) == 0 ? 0 : 1);
		      val <<= 1;
		   }
		}
		return binary.toString();
	}
	
	
	/**
	 * Returns card type.
	 */
	public static String getCardType(String PANNo)
	{
		// Only the first digit decides the type: 4, 5 and 3 are named, and every other digit falls
		// to the default. A non-digit first character throws NumberFormatException, and an empty
		// PAN throws from charAt.
		int card_type= Integer.parseInt(String.valueOf(PANNo.charAt(0)));
		String card = null;
		switch (card_type) 
		{
		case 4:
			card = "CARD TYPE: VISA";
			break;
		case 5:
			card = "CARD TYPE: MASTER";
			break;
		case 3:
			card = "CARD TYPE: AMEX";
			break;

		default:
			card="CARD TYPE: MAESTRO";
			break;
		}
		return card;
	}
	
	/**
	 * This method is to convert amount as per POS.
	 * <p>The given character is appended, the decimal point is moved one place to the right
	 * and leading zeros of the integer part are dropped.</p>
	 */
	public static String formatAmountForPOS(String amount, char currency_convertion_type)
	{
		if(amount.indexOf(".")==-1)
		{
			amount=amount+".00";
		}
		StringBuilder sb=new StringBuilder(amount);
		
		sb.append(currency_convertion_type);
		
		// Trace for "5" with '0': it becomes "5.00", then "5.000", the dot is removed to give
		// "5000", a dot is inserted to give "50.00", parseInt of "50" drops any leading zeros, and
		// the digits in front of the dot are swapped for 50. The old dot index from amount, plus
		// one, is exactly where the moved dot now sits.
		int dotposition=sb.indexOf(".");
		
		// move the decimal point one digit to the right
		sb.replace(dotposition, dotposition+1,""); 
		
		sb.insert(dotposition+1, ".");
		
		int firstpart=Integer.parseInt(sb.substring(0,sb.indexOf(".")));
		sb.replace(0, amount.indexOf(".")+1,"");
		
		sb.insert(0,firstpart);
		
		return sb.toString();
	}
	
	
	/**
	 * This method is to calculate date difference and it gives output as days|H:M:S
	 */
	public static String calculate_date_difference(String startDate, String endDate)
	{
		String daysAndTime="";
		Date date_before = null , date_after =null;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		try
		{
			date_before = simpleDateFormat.parse(startDate);
			date_after = simpleDateFormat.parse(endDate);
			// Days are not capped, and the other parts are remainders that are not zero-padded, so
			// 90061000 ms gives "1|1:1:1". A parse failure returns "", and an end before the start
			// gives negative parts.
			long difference = date_after.getTime() - date_before.getTime();
			long seconds = difference / 1000 % 60;
			long minutes = difference / (60 * 1000) % 60;
			long hours = difference / (60 * 60 * 1000) % 24;
			long days = difference / (24 * 60 * 60 * 1000);
			daysAndTime = days +"|"+hours+":"+minutes+":"+seconds;
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return daysAndTime;
	}
	
	public static long ConvertHHMMSSToMilliSeconds(String timein)
	{
		String[] timearr=timein.split(":");
		// The sum is computed in int and only then widened to long, so 597 hours or more
		// overflows. "01:02:03" gives 3723000, and fewer than three fields throws
		// ArrayIndexOutOfBoundsException.
		return Integer.parseInt(timearr[0])*60*60*1000+Integer.parseInt(timearr[1])*60*1000+Integer.parseInt(timearr[2])*1000;
	}
	
	public static String ConvertMilliSecondsToHHMMSS(long timeinmillis) throws ParseException
	{
		
		// Hours are not wrapped at 24, while minutes and seconds are what is left after whole
		// hours and minutes are taken out. 3723000 gives "01:02:03", and 90000000 gives
		// "25:00:00".
		return String.format("%02d:%02d:%02d",
			    TimeUnit.MILLISECONDS.toHours(timeinmillis),
			    TimeUnit.MILLISECONDS.toMinutes(timeinmillis) - 
			    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeinmillis)),
			    TimeUnit.MILLISECONDS.toSeconds(timeinmillis) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeinmillis)));
	}
	
	public static String FormatAmntForS1(String amnt) 
	{
		String wholePart = "";
		String fractionPart = "";
		if (amnt == null)
		{
			amnt = "0";
		}
		// An input of exactly 12 characters is returned as it is, dot or not. Any other input is
		// turned into a two-digit fraction with no dot, padded or cut off rather than rounded, and
		// then left-padded with zeros to 12 characters. "12.5" gives "000000001250", "7" gives
		// "000000000700" and null gives "000000000000"; anything still longer than 12 is not
		// shortened.
		if (amnt.length() != 12) 
		{
			int i = amnt.indexOf(".");
			if (i != -1)
			{
				wholePart = amnt.substring(0, amnt.indexOf("."));
				fractionPart = amnt.substring(amnt.indexOf(".") + 1);
				if (fractionPart.length() < 2)
				{
					int missing = 2 - fractionPart.length();
					for (int k = 0; k < missing; k++)
						fractionPart = fractionPart + "0";
				} 
				else if (fractionPart.length() > 2) 
				{
					fractionPart = fractionPart.substring(0, 2);
				}
				amnt = wholePart + fractionPart;
			} 
			else
				amnt = amnt + "00";

			int k = amnt.length();
			for (int i1 = 0; i1 < (12 - k); i1++)
				amnt = "0" + amnt;
		}
		return amnt;
	}
	/*
	 * An amount under 1, commas aside, or one that is no number is below what a sale takes
	 */
	public static boolean isBelowMinimumAmount(String amount)
	{
		try
		{
			// Commas are stripped first, so "1,000" is read as 1000; a null amount throws
			// NullPointerException, which is not caught here.
			return Double.parseDouble(amount.replace(",", "")) < 1;
		}
		catch (NumberFormatException e)
		{
			return true;
		}
	}
	/*
	 * Method to validate money amount
	 */
	
	public static boolean validateamnt(String amnt)
	{
		float amountValue=0;
		boolean valid=false;
		if(amnt.equalsIgnoreCase(""))
		{
			return false;
		}
		else
		{
		try
		{
			amountValue=Float.parseFloat(amnt);
		}
		catch (NumberFormatException e) 
		{
			return false;
		}
		if (amountValue==0)	
		{
			return false;
		}			
		}			
				
		// Only a non-empty, parseable, non-zero amount of at most 12 characters with no more than
		// two digits after a dot passes. "10.50" passes, "10.505", "0.00" and "abc" fail, and a
		// negative such as "-5" passes.
		if (amnt.length()==0 || amnt.length()>12)
		{
			return false;
		}								
		else if(amnt.substring(amnt.indexOf(".")+1).length()>2 && amnt.indexOf(".")!=-1)				
		{
			
		}
		else
			valid=true;
		return valid;
	}
	public static boolean validateemail(String email)
	{
		boolean result=false;
		 String regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		 Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(email);
	         if (matcher.matches())
	        {
		    			result=true;
		    	}
	    return result;
	}
	public static String formatAmountAsDecimal(String amnt)
	{
		 BigDecimal bd=new BigDecimal(amnt);
		 // %.2f on a BigDecimal rounds half up, so "2.345" gives "2.35"; the default locale is
		 // used, so the decimal separator can be a comma.
		 return String.format("%.2f", bd);
	}
	
	public static String hexToString(String txtInHex)
	{
	    StringBuilder sb=new StringBuilder();
	    for (int i = 0; i < txtInHex.length(); i += 2)
	    {
	            // Each pair of hex digits becomes one char with that code (0-255), so "4142" gives
	            // "AB"; an odd-length input throws on its last pair.
	            sb.append((char) Integer.parseInt(txtInHex.substring(i, i + 2), 16));
	    }
	    
	    return sb.toString();
	}
	public static String formatint(String digits,int width){
		// Prepends zeros until digits reaches width, so "42" with width 5 gives "00042"; a longer
		// input is returned unchanged.
		int padCount=width-digits.length();
		for(int i=0;i<padCount;i++){
			digits="0"+digits;
		}	
		return digits;
	}
	
	public static boolean checkmultiple(String data,int multiple){
		
		try{
		// A value that is not an int, or one outside int range, gives false, and so does multiple
		// 0, because its ArithmeticException is caught; "30" with 5 gives true.
		int a = Integer.parseInt(data);
		if(a%multiple!=0)
				return false;
		else return true;
		}catch(Exception e)
		{
			
		}
		return false;
	}
	
}
