/*
 * Generates random alias strings and applies character masks to account numbers. The constructor
 * reads the alias format and size from system properties once, taking the size from a per-format
 * table when none is given, and createAlias picks a RandomStringUtils generator by that format.
 * getMD5Hash creates one MessageDigest on first use and reuses it, while mask uses none of the
 * alias settings and falls back only to the com.torvaza.dsm.mask property.
 */
package com.torvaza.dsm.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Creates random aliases for sensitive data.
 * The format is taken from -Dcom.torvaza.DSM.alias.format=# (default FORMAT1),
 * the size from -Dcom.torvaza.DSM.alias.size=# (default depends on the format).
 */
public class AliasMaker
{
  /**
   * Codes shared by the constructor's size table and createAlias; any other code, such as
   * FORMAT_MD5, reaches both defaults and yields a 12-digit numeric alias.
   */
  public static final int FORMAT1 = 1; // Alpha UCase - 11
  public static final int FORMAT2 = 2; // Alpha - 9
  public static final int FORMAT3 = 3; // Numeric - 15
  public static final int FORMAT4 = 4; // AlphaNumeric UCase - 10
  public static final int FORMAT5 = 5; // AlphaNumeric - 9
  public static final int FORMAT6 = 6; // ASCII Chars - 9
  public static final int FORMAT7 = 7; // ASCII Chars - 12
  public static final int FORMAT8 = 8; // Numeric - 15
  public static final int FORMAT9 = 9; // Alpha UCase - 15
  public static final int FORMAT_MD5 = 15151;

  private int aliasFormat = -1;
  private int aliasSize;
  private MessageDigest md5Digest;
  /**
   * Fallback pattern for mask when it is passed a null pattern, read once at construction.
   */
  private String pattern = System.getProperty("com.torvaza.dsm.mask");

  public AliasMaker() {
    if(aliasFormat == -1) {
      if (System.getProperty("com.torvaza.DSM.alias.format") != null)
        aliasFormat = Integer.valueOf(System.getProperty("com.torvaza.DSM.alias.format")).intValue();

      else
        aliasFormat = FORMAT1;
      // An explicit size applies to every format; without it FORMAT7, which is absent from the
      // table, gets the default of 12.
      if (System.getProperty("com.torvaza.DSM.alias.size") != null)
        aliasSize = Integer.valueOf(System.getProperty("com.torvaza.DSM.alias.size")).intValue();
      else
        switch (aliasFormat){
          case FORMAT1:
            aliasSize = 11;
            break;
          case FORMAT2:
            aliasSize = 9;
            break;
          case FORMAT3:
            aliasSize = 15;
            break;
          case FORMAT4:
            aliasSize = 10;
            break;
          case FORMAT5:
            aliasSize = 9;
            break;
          case FORMAT6:
            aliasSize = 9;
            break;
          case FORMAT8:
            aliasSize = 15;
            break;
          case FORMAT9:
            aliasSize = 15;
            break;
          default:
            aliasSize = 12;
        }
    }
  }

  /**
   * Each call returns a fresh random string of aliasSize characters; FORMAT6 and FORMAT7 share one
   * generator and differ only in their default size.
   */
  public String createAlias() {
    switch (aliasFormat){
      case FORMAT1:
        return RandomStringUtils.randomAlphabetic(aliasSize).toUpperCase();
      case FORMAT2:
        return RandomStringUtils.randomAlphabetic(aliasSize);
      case FORMAT3:
        return RandomStringUtils.randomNumeric(aliasSize);
      case FORMAT4:
        return RandomStringUtils.randomAlphanumeric(aliasSize).toUpperCase();
      case FORMAT5:
        return RandomStringUtils.randomAlphanumeric(aliasSize);
      case FORMAT6:
        return RandomStringUtils.randomAscii(aliasSize);
      case FORMAT7:
        return RandomStringUtils.randomAscii(aliasSize);
      case FORMAT8:
        return RandomStringUtils.randomNumeric(aliasSize);
      case FORMAT9:
        return RandomStringUtils.randomAlphabetic(aliasSize).toUpperCase();
      default:
        return RandomStringUtils.randomNumeric(aliasSize);
    }
  }


  public int getFormatSize() { return aliasFormat; }
  
  public int getAliasFormat() { return aliasFormat; }

  /**
   * Only the generator changes, while aliasSize stays as computed in the constructor, so switching
   * from FORMAT2 to FORMAT3 yields 9 digits rather than 15.
   */
  public void setFormat(int aFormat) {
    aliasFormat = aFormat;
  }

  /**
   * Input is trimmed before hashing, so " 4111 " and "4111" hash alike; the MD5 bytes are
   * hex-encoded by DSMToolBox.
   */
  public String getMD5Hash(String cardNumber) {
    if(null == md5Digest) {
      try {
        md5Digest = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
    }
    return DSMToolBox.hexEncode(md5Digest.digest(cardNumber.trim().getBytes()));
  }

  public static void main(String[] args) {
    for(int x=1;x<7;x++){
      System.setProperty("com.torvaza.DSM.alias.format", String.valueOf(x));
      AliasMaker passedAM = new AliasMaker();
      System.out.println("FORMAT"+x+": "+passedAM.createAlias());
    }
  }

  /**
   * Applies a pattern to an account: 'N' positions take the account character,
   * 'A' positions take the mask character at the same position.
   */
  public String mask(String passedPattern, String passedAccount, String passedMask) throws Exception {
    // Stays empty when the account or the mask is null, and that empty string is what the method
    // then returns.
    String resultString = "";
    if(null == passedPattern)
      passedPattern = pattern;

    if(null != passedAccount & null != passedMask) {
      char[] patternArray = passedPattern.toCharArray();
      char[] accountArray = passedAccount.toCharArray();
      char[] maskArray = passedMask.toCharArray();
      char maskChar;

      // A pattern with no 'A' masks nothing, so the account comes back unchanged without any
      // length checks.
      if(passedPattern.indexOf('A') == -1)
        return passedAccount;

      // Account shorter than pattern: 'A' positions are removed from the left until the lengths
      // match, and every 'N' is kept. Example: pattern NNAAAANN with account 123456 loses two A's
      // and becomes NNAANN, so mask * gives 12**56.
      if(passedAccount.length() < passedPattern.length()) {
        StringBuffer tmp = new StringBuffer(passedPattern);
        int tmpSub = 0;
        while(tmp.length() > passedAccount.length() & tmpSub < tmp.length()) {
          if(tmp.charAt(tmpSub) == 'A') {
            tmp.deleteCharAt(tmpSub);
          } else
            tmpSub++;
        }
        patternArray = tmp.toString().toCharArray();
        // Throws when removing every 'A' still leaves the pattern longer than the account.
        if(patternArray.length != passedAccount.length()) {
          throw new Exception("Format error. " + " Pattern cannot be applied to account number.");
        }
      }

      // Account longer than pattern: each 'A' is doubled while extra length remains, and any
      // remaining extra is inserted as a run of 'A's just before the second 'N'. Example: pattern
      // AANN with account 123456 needs 2 more and becomes AAAANN, so mask # gives ####56.
      if(passedPattern.length() < passedAccount.length()) {
        int addedAmt = passedAccount.length() - passedPattern.length();
        StringBuffer tmp = new StringBuffer();
        boolean checkNumber = false;

        for(int x=0;x<patternArray.length;x++) {
          if(patternArray[x] == 'A') {
            tmp.append('A');
            if(addedAmt-- > 0)
              tmp.append("A");
          } else {
            if(patternArray[x] == 'N') {
              if(checkNumber & addedAmt > 0) {
                for(int y=0;y<addedAmt;y++) {
                  tmp.append("A");
                }
                addedAmt = 0;
              }
              tmp.append('N');
              checkNumber = true;
            }
          }
        }
        patternArray = tmp.toString().toCharArray();
        // Throws when the expansion cannot reach the account length; for example, pattern NA with
        // account 1234 grows only to NAA.
        if(patternArray.length != passedAccount.length()) {
          throw new Exception("Format error. " + " Pattern cannot be applied to account number.");
        }
      }

      // A short mask is repeated up to the pattern length, so mask ab over five positions becomes
      // ababa.
      if(passedMask.length() < patternArray.length) {
        maskArray = StringUtils.rightPad(passedMask, patternArray.length, passedMask).toCharArray();
      }

      // Pattern and account indexes advance together, so each mask character comes from the same
      // position as its 'A'. Any other pattern character skips that account character and adds
      // nothing to the output.
      for(int x = 0, y = 0;x < patternArray.length & y < accountArray.length ;x++, y++) {
        switch (patternArray[x]) {
          case 'A': {
            maskChar = maskArray[x];
            resultString += maskChar;
            break;
          }
          case 'N': {
            maskChar = accountArray[y];
            resultString += maskChar;
            break;
          }
          default: {
            break;
          }
        }
      }
    }

    return resultString;
  }
}
