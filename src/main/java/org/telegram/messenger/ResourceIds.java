/*
 * Holds a table of public static int fields whose values match the hexadecimal suffix in their
 * names, followed by five fields read from R.raw when the class initializes. No code here reads or
 * writes any of them, so callers use the fields directly by name. None of the fields is final. Any
 * code can therefore reassign one, and each read returns the value current at that moment rather
 * than a value fixed into the caller when it is compiled.
 */
package org.telegram.messenger;

/**
 * Being abstract, the class cannot be created with new, and it declares no methods, so its fields
 * are reached only through the class name.
 */
public abstract class ResourceIds {
	/**
	 * Fields are laid out in groups separated by blank lines, and values ascend within each group.
	 * The groups interleave: the first fields of successive groups run 0x7F0E001A, 0x7F0E001B,
	 * 0x7F0E001C and so on, so a value is found by its name, not by its position. Each name must
	 * keep matching its value, because the name is the only label the table gives.
	 */
	public static int res_7F0E001A = 0x7F0E001A;
	public static int res_7F0E004E = 0x7F0E004E;
	public static int res_7F0E0084 = 0x7F0E0084;
	public static int res_7F0E00B8 = 0x7F0E00B8;
	public static int res_7F0E00F0 = 0x7F0E00F0;
	public static int res_7F0E0124 = 0x7F0E0124;
	public static int res_7F0E0159 = 0x7F0E0159;
	public static int res_7F0E018E = 0x7F0E018E;

	/**
	 * Most fields here are one more than the field in the same position of the group above, e.g.
	 * 0x7F0E001A becomes 0x7F0E001B and 0x7F0E004E becomes 0x7F0E004F. The step of one does not
	 * hold everywhere: 0x7F0E0159 is followed by 0x7F0E015B.
	 */
	public static int res_7F0E001B = 0x7F0E001B;
	public static int res_7F0E004F = 0x7F0E004F;
	public static int res_7F0E0085 = 0x7F0E0085;
	public static int res_7F0E00B9 = 0x7F0E00B9;
	public static int res_7F0E00F1 = 0x7F0E00F1;
	public static int res_7F0E0125 = 0x7F0E0125;
	public static int res_7F0E015B = 0x7F0E015B;
	public static int res_7F0E018F = 0x7F0E018F;

	public static int res_7F0E001C = 0x7F0E001C;
	public static int res_7F0E0050 = 0x7F0E0050;
	public static int res_7F0E0086 = 0x7F0E0086;
	public static int res_7F0E00BA = 0x7F0E00BA;
	public static int res_7F0E00F2 = 0x7F0E00F2;
	public static int res_7F0E0126 = 0x7F0E0126;
	public static int res_7F0E015C = 0x7F0E015C;
	public static int res_7F0E0190 = 0x7F0E0190;

	public static int res_7F0E001D = 0x7F0E001D;
	public static int res_7F0E0051 = 0x7F0E0051;
	public static int res_7F0E0087 = 0x7F0E0087;
	public static int res_7F0E00BB = 0x7F0E00BB;
	public static int res_7F0E00F3 = 0x7F0E00F3;
	public static int res_7F0E0127 = 0x7F0E0127;
	public static int res_7F0E015D = 0x7F0E015D;
	public static int res_7F0E0191 = 0x7F0E0191;

	public static int res_7F0E001E = 0x7F0E001E;
	public static int res_7F0E0052 = 0x7F0E0052;
	public static int res_7F0E0088 = 0x7F0E0088;
	public static int res_7F0E00BC = 0x7F0E00BC;
	public static int res_7F0E00F4 = 0x7F0E00F4;
	public static int res_7F0E0128 = 0x7F0E0128;
	public static int res_7F0E015E = 0x7F0E015E;
	public static int res_7F0E0192 = 0x7F0E0192;

	public static int res_7F0E001F = 0x7F0E001F;
	public static int res_7F0E0053 = 0x7F0E0053;
	public static int res_7F0E0089 = 0x7F0E0089;
	public static int res_7F0E00BD = 0x7F0E00BD;
	public static int res_7F0E00F5 = 0x7F0E00F5;
	public static int res_7F0E0129 = 0x7F0E0129;
	public static int res_7F0E015F = 0x7F0E015F;
	public static int res_7F0E0193 = 0x7F0E0193;

	public static int res_7F0E0020 = 0x7F0E0020;
	public static int res_7F0E0054 = 0x7F0E0054;
	public static int res_7F0E008A = 0x7F0E008A;
	public static int res_7F0E00BE = 0x7F0E00BE;
	public static int res_7F0E00F6 = 0x7F0E00F6;
	/**
	 * No field in the table holds 0x7F0E012A, so this position jumps from 0x7F0E0129 to
	 * 0x7F0E012B. Code walking the range must not assume every value has a field.
	 */
	public static int res_7F0E012B = 0x7F0E012B;
	public static int res_7F0E0160 = 0x7F0E0160;
	public static int res_7F0E0194 = 0x7F0E0194;

	public static int res_7F0E0021 = 0x7F0E0021;
	public static int res_7F0E0055 = 0x7F0E0055;
	public static int res_7F0E008B = 0x7F0E008B;
	public static int res_7F0E00BF = 0x7F0E00BF;
	public static int res_7F0E00F7 = 0x7F0E00F7;
	public static int res_7F0E012C = 0x7F0E012C;
	public static int res_7F0E0161 = 0x7F0E0161;
	public static int res_7F0E0195 = 0x7F0E0195;

	public static int res_7F0E0022 = 0x7F0E0022;
	public static int res_7F0E0056 = 0x7F0E0056;
	public static int res_7F0E008C = 0x7F0E008C;
	public static int res_7F0E00C0 = 0x7F0E00C0;
	public static int res_7F0E00F8 = 0x7F0E00F8;
	public static int res_7F0E012D = 0x7F0E012D;
	public static int res_7F0E0162 = 0x7F0E0162;
	public static int res_7F0E0196 = 0x7F0E0196;

	public static int res_7F0E0023 = 0x7F0E0023;
	public static int res_7F0E0057 = 0x7F0E0057;
	public static int res_7F0E008D = 0x7F0E008D;
	public static int res_7F0E00C1 = 0x7F0E00C1;
	public static int res_7F0E00F9 = 0x7F0E00F9;
	public static int res_7F0E012E = 0x7F0E012E;
	public static int res_7F0E0163 = 0x7F0E0163;
	public static int res_7F0E0197 = 0x7F0E0197;

	public static int res_7F0E0024 = 0x7F0E0024;
	public static int res_7F0E0058 = 0x7F0E0058;
	public static int res_7F0E008E = 0x7F0E008E;
	/**
	 * 0x7F0E00C2 and 0x7F0E00C3 have no field anywhere in the table, so this position steps from
	 * 0x7F0E00C1 straight to 0x7F0E00C4.
	 */
	public static int res_7F0E00C4 = 0x7F0E00C4;
	public static int res_7F0E00FA = 0x7F0E00FA;
	public static int res_7F0E012F = 0x7F0E012F;
	public static int res_7F0E0164 = 0x7F0E0164;
	public static int res_7F0E0198 = 0x7F0E0198;

	public static int res_7F0E0025 = 0x7F0E0025;
	public static int res_7F0E0059 = 0x7F0E0059;
	public static int res_7F0E008F = 0x7F0E008F;
	public static int res_7F0E00C5 = 0x7F0E00C5;
	public static int res_7F0E00FB = 0x7F0E00FB;
	public static int res_7F0E0130 = 0x7F0E0130;
	public static int res_7F0E0165 = 0x7F0E0165;
	public static int res_7F0E0199 = 0x7F0E0199;

	public static int res_7F0E0026 = 0x7F0E0026;
	public static int res_7F0E005A = 0x7F0E005A;
	public static int res_7F0E0090 = 0x7F0E0090;
	public static int res_7F0E00C6 = 0x7F0E00C6;
	public static int res_7F0E00FC = 0x7F0E00FC;
	public static int res_7F0E0131 = 0x7F0E0131;
	public static int res_7F0E0166 = 0x7F0E0166;
	public static int res_7F0E019A = 0x7F0E019A;

	public static int res_7F0E0027 = 0x7F0E0027;
	public static int res_7F0E005B = 0x7F0E005B;
	public static int res_7F0E0091 = 0x7F0E0091;
	public static int res_7F0E00C7 = 0x7F0E00C7;
	public static int res_7F0E00FD = 0x7F0E00FD;
	public static int res_7F0E0132 = 0x7F0E0132;
	public static int res_7F0E0167 = 0x7F0E0167;
	public static int res_7F0E019B = 0x7F0E019B;

	public static int res_7F0E0028 = 0x7F0E0028;
	public static int res_7F0E005C = 0x7F0E005C;
	public static int res_7F0E0092 = 0x7F0E0092;
	/**
	 * 0x7F0E00C8 has no field, so this position steps from 0x7F0E00C7 to 0x7F0E00C9.
	 */
	public static int res_7F0E00C9 = 0x7F0E00C9;
	public static int res_7F0E00FE = 0x7F0E00FE;
	public static int res_7F0E0133 = 0x7F0E0133;
	public static int res_7F0E0168 = 0x7F0E0168;
	public static int res_7F0E019C = 0x7F0E019C;

	public static int res_7F0E0029 = 0x7F0E0029;
	public static int res_7F0E005D = 0x7F0E005D;
	public static int res_7F0E0093 = 0x7F0E0093;
	public static int res_7F0E00CA = 0x7F0E00CA;
	public static int res_7F0E00FF = 0x7F0E00FF;
	public static int res_7F0E0134 = 0x7F0E0134;
	public static int res_7F0E0169 = 0x7F0E0169;
	public static int res_7F0E019D = 0x7F0E019D;

	public static int res_7F0E002A = 0x7F0E002A;
	public static int res_7F0E005E = 0x7F0E005E;
	public static int res_7F0E0094 = 0x7F0E0094;
	public static int res_7F0E00CB = 0x7F0E00CB;
	public static int res_7F0E0100 = 0x7F0E0100;
	public static int res_7F0E0135 = 0x7F0E0135;
	public static int res_7F0E016A = 0x7F0E016A;
	public static int res_7F0E019E = 0x7F0E019E;

	public static int res_7F0E002B = 0x7F0E002B;
	public static int res_7F0E005F = 0x7F0E005F;
	public static int res_7F0E0095 = 0x7F0E0095;
	public static int res_7F0E00CC = 0x7F0E00CC;
	public static int res_7F0E0101 = 0x7F0E0101;
	public static int res_7F0E0136 = 0x7F0E0136;
	public static int res_7F0E016B = 0x7F0E016B;
	public static int res_7F0E019F = 0x7F0E019F;

	public static int res_7F0E002C = 0x7F0E002C;
	public static int res_7F0E0060 = 0x7F0E0060;
	public static int res_7F0E0096 = 0x7F0E0096;
	public static int res_7F0E00CD = 0x7F0E00CD;
	public static int res_7F0E0102 = 0x7F0E0102;
	public static int res_7F0E0137 = 0x7F0E0137;
	public static int res_7F0E016C = 0x7F0E016C;
	public static int res_7F0E01A0 = 0x7F0E01A0;

	public static int res_7F0E002D = 0x7F0E002D;
	public static int res_7F0E0061 = 0x7F0E0061;
	public static int res_7F0E0097 = 0x7F0E0097;
	public static int res_7F0E00CE = 0x7F0E00CE;
	public static int res_7F0E0103 = 0x7F0E0103;
	public static int res_7F0E0138 = 0x7F0E0138;
	public static int res_7F0E016D = 0x7F0E016D;
	public static int res_7F0E01A1 = 0x7F0E01A1;

	public static int res_7F0E002E = 0x7F0E002E;
	public static int res_7F0E0062 = 0x7F0E0062;
	public static int res_7F0E0098 = 0x7F0E0098;
	public static int res_7F0E00CF = 0x7F0E00CF;
	public static int res_7F0E0104 = 0x7F0E0104;
	public static int res_7F0E0139 = 0x7F0E0139;
	public static int res_7F0E016E = 0x7F0E016E;
	public static int res_7F0E01A2 = 0x7F0E01A2;

	public static int res_7F0E002F = 0x7F0E002F;
	public static int res_7F0E0063 = 0x7F0E0063;
	public static int res_7F0E0099 = 0x7F0E0099;
	public static int res_7F0E00D0 = 0x7F0E00D0;
	public static int res_7F0E0105 = 0x7F0E0105;
	public static int res_7F0E013A = 0x7F0E013A;
	public static int res_7F0E016F = 0x7F0E016F;
	public static int res_7F0E01A3 = 0x7F0E01A3;

	public static int res_7F0E0030 = 0x7F0E0030;
	public static int res_7F0E0064 = 0x7F0E0064;
	public static int res_7F0E009A = 0x7F0E009A;
	public static int res_7F0E00D1 = 0x7F0E00D1;
	public static int res_7F0E0106 = 0x7F0E0106;
	public static int res_7F0E013B = 0x7F0E013B;
	public static int res_7F0E0170 = 0x7F0E0170;
	public static int res_7F0E01A4 = 0x7F0E01A4;

	public static int res_7F0E0031 = 0x7F0E0031;
	public static int res_7F0E0065 = 0x7F0E0065;
	public static int res_7F0E009B = 0x7F0E009B;
	public static int res_7F0E00D2 = 0x7F0E00D2;
	public static int res_7F0E0107 = 0x7F0E0107;
	public static int res_7F0E013C = 0x7F0E013C;
	public static int res_7F0E0171 = 0x7F0E0171;
	public static int res_7F0E01A5 = 0x7F0E01A5;

	public static int res_7F0E0032 = 0x7F0E0032;
	public static int res_7F0E0066 = 0x7F0E0066;
	public static int res_7F0E009C = 0x7F0E009C;
	public static int res_7F0E00D3 = 0x7F0E00D3;
	public static int res_7F0E0108 = 0x7F0E0108;
	public static int res_7F0E013D = 0x7F0E013D;
	public static int res_7F0E0172 = 0x7F0E0172;
	public static int res_7F0E01A6 = 0x7F0E01A6;

	public static int res_7F0E0033 = 0x7F0E0033;
	public static int res_7F0E0067 = 0x7F0E0067;
	public static int res_7F0E009D = 0x7F0E009D;
	public static int res_7F0E00D4 = 0x7F0E00D4;
	public static int res_7F0E0109 = 0x7F0E0109;
	public static int res_7F0E013E = 0x7F0E013E;
	public static int res_7F0E0173 = 0x7F0E0173;
	public static int res_7F0E01A7 = 0x7F0E01A7;

	/**
	 * This group and the two after it hold nine fields, while every other group holds eight. The
	 * extra field leads the group and starts at 0x7F0E0000, the lowest value in the table.
	 */
	public static int res_7F0E0000 = 0x7F0E0000;
	public static int res_7F0E0034 = 0x7F0E0034;
	public static int res_7F0E0068 = 0x7F0E0068;
	public static int res_7F0E009E = 0x7F0E009E;
	public static int res_7F0E00D5 = 0x7F0E00D5;
	public static int res_7F0E010A = 0x7F0E010A;
	public static int res_7F0E013F = 0x7F0E013F;
	public static int res_7F0E0174 = 0x7F0E0174;
	public static int res_7F0E01A8 = 0x7F0E01A8;

	public static int res_7F0E0001 = 0x7F0E0001;
	public static int res_7F0E0035 = 0x7F0E0035;
	public static int res_7F0E0069 = 0x7F0E0069;
	public static int res_7F0E009F = 0x7F0E009F;
	public static int res_7F0E00D6 = 0x7F0E00D6;
	public static int res_7F0E010B = 0x7F0E010B;
	public static int res_7F0E0140 = 0x7F0E0140;
	public static int res_7F0E0175 = 0x7F0E0175;
	public static int res_7F0E01A9 = 0x7F0E01A9;

	public static int res_7F0E0002 = 0x7F0E0002;
	public static int res_7F0E0036 = 0x7F0E0036;
	public static int res_7F0E006A = 0x7F0E006A;
	public static int res_7F0E00A0 = 0x7F0E00A0;
	public static int res_7F0E00D7 = 0x7F0E00D7;
	public static int res_7F0E010C = 0x7F0E010C;
	public static int res_7F0E0141 = 0x7F0E0141;
	public static int res_7F0E0176 = 0x7F0E0176;
	/**
	 * 0x7F0E01AA is the highest value in the table. The ninth position ends with this group, and
	 * the groups that follow return to eight fields.
	 */
	public static int res_7F0E01AA = 0x7F0E01AA;

	public static int res_7F0E0003 = 0x7F0E0003;
	public static int res_7F0E0037 = 0x7F0E0037;
	public static int res_7F0E006B = 0x7F0E006B;
	public static int res_7F0E00A1 = 0x7F0E00A1;
	public static int res_7F0E00D8 = 0x7F0E00D8;
	public static int res_7F0E010D = 0x7F0E010D;
	public static int res_7F0E0142 = 0x7F0E0142;
	public static int res_7F0E0177 = 0x7F0E0177;

	public static int res_7F0E0004 = 0x7F0E0004;
	public static int res_7F0E0038 = 0x7F0E0038;
	public static int res_7F0E006C = 0x7F0E006C;
	public static int res_7F0E00A2 = 0x7F0E00A2;
	public static int res_7F0E00D9 = 0x7F0E00D9;
	public static int res_7F0E010E = 0x7F0E010E;
	public static int res_7F0E0143 = 0x7F0E0143;
	public static int res_7F0E0178 = 0x7F0E0178;

	public static int res_7F0E0005 = 0x7F0E0005;
	public static int res_7F0E0039 = 0x7F0E0039;
	public static int res_7F0E006D = 0x7F0E006D;
	public static int res_7F0E00A3 = 0x7F0E00A3;
	public static int res_7F0E00DA = 0x7F0E00DA;
	public static int res_7F0E010F = 0x7F0E010F;
	public static int res_7F0E0144 = 0x7F0E0144;
	public static int res_7F0E0179 = 0x7F0E0179;

	public static int res_7F0E0006 = 0x7F0E0006;
	public static int res_7F0E003A = 0x7F0E003A;
	public static int res_7F0E006E = 0x7F0E006E;
	public static int res_7F0E00A4 = 0x7F0E00A4;
	public static int res_7F0E00DB = 0x7F0E00DB;
	public static int res_7F0E0110 = 0x7F0E0110;
	public static int res_7F0E0145 = 0x7F0E0145;
	public static int res_7F0E017A = 0x7F0E017A;

	public static int res_7F0E0007 = 0x7F0E0007;
	public static int res_7F0E003B = 0x7F0E003B;
	public static int res_7F0E006F = 0x7F0E006F;
	public static int res_7F0E00A5 = 0x7F0E00A5;
	public static int res_7F0E00DC = 0x7F0E00DC;
	public static int res_7F0E0111 = 0x7F0E0111;
	public static int res_7F0E0146 = 0x7F0E0146;
	public static int res_7F0E017B = 0x7F0E017B;

	public static int res_7F0E0008 = 0x7F0E0008;
	public static int res_7F0E003C = 0x7F0E003C;
	public static int res_7F0E0070 = 0x7F0E0070;
	public static int res_7F0E00A6 = 0x7F0E00A6;
	public static int res_7F0E00DD = 0x7F0E00DD;
	public static int res_7F0E0112 = 0x7F0E0112;
	public static int res_7F0E0147 = 0x7F0E0147;
	public static int res_7F0E017C = 0x7F0E017C;

	public static int res_7F0E0009 = 0x7F0E0009;
	public static int res_7F0E003D = 0x7F0E003D;
	public static int res_7F0E0071 = 0x7F0E0071;
	public static int res_7F0E00A7 = 0x7F0E00A7;
	public static int res_7F0E00DE = 0x7F0E00DE;
	public static int res_7F0E0113 = 0x7F0E0113;
	public static int res_7F0E0148 = 0x7F0E0148;
	public static int res_7F0E017D = 0x7F0E017D;

	public static int res_7F0E000A = 0x7F0E000A;
	public static int res_7F0E003E = 0x7F0E003E;
	public static int res_7F0E0072 = 0x7F0E0072;
	public static int res_7F0E00A8 = 0x7F0E00A8;
	public static int res_7F0E00DF = 0x7F0E00DF;
	public static int res_7F0E0114 = 0x7F0E0114;
	public static int res_7F0E0149 = 0x7F0E0149;
	public static int res_7F0E017E = 0x7F0E017E;

	public static int res_7F0E000B = 0x7F0E000B;
	public static int res_7F0E003F = 0x7F0E003F;
	public static int res_7F0E0073 = 0x7F0E0073;
	public static int res_7F0E00A9 = 0x7F0E00A9;
	public static int res_7F0E00E0 = 0x7F0E00E0;
	public static int res_7F0E0115 = 0x7F0E0115;
	public static int res_7F0E014A = 0x7F0E014A;
	public static int res_7F0E017F = 0x7F0E017F;

	public static int res_7F0E000C = 0x7F0E000C;
	public static int res_7F0E0040 = 0x7F0E0040;
	public static int res_7F0E0074 = 0x7F0E0074;
	public static int res_7F0E00AA = 0x7F0E00AA;
	public static int res_7F0E00E1 = 0x7F0E00E1;
	public static int res_7F0E0116 = 0x7F0E0116;
	public static int res_7F0E014B = 0x7F0E014B;
	public static int res_7F0E0180 = 0x7F0E0180;

	public static int res_7F0E000D = 0x7F0E000D;
	public static int res_7F0E0041 = 0x7F0E0041;
	public static int res_7F0E0075 = 0x7F0E0075;
	public static int res_7F0E00AB = 0x7F0E00AB;
	public static int res_7F0E00E2 = 0x7F0E00E2;
	public static int res_7F0E0117 = 0x7F0E0117;
	public static int res_7F0E014C = 0x7F0E014C;
	public static int res_7F0E0181 = 0x7F0E0181;

	public static int res_7F0E000E = 0x7F0E000E;
	public static int res_7F0E0042 = 0x7F0E0042;
	public static int res_7F0E0076 = 0x7F0E0076;
	public static int res_7F0E00AC = 0x7F0E00AC;
	public static int res_7F0E00E3 = 0x7F0E00E3;
	public static int res_7F0E0118 = 0x7F0E0118;
	public static int res_7F0E014D = 0x7F0E014D;
	public static int res_7F0E0182 = 0x7F0E0182;

	public static int res_7F0E000F = 0x7F0E000F;
	public static int res_7F0E0043 = 0x7F0E0043;
	public static int res_7F0E0077 = 0x7F0E0077;
	public static int res_7F0E00AD = 0x7F0E00AD;
	public static int res_7F0E00E4 = 0x7F0E00E4;
	public static int res_7F0E0119 = 0x7F0E0119;
	public static int res_7F0E014E = 0x7F0E014E;
	public static int res_7F0E0183 = 0x7F0E0183;

	public static int res_7F0E0010 = 0x7F0E0010;
	public static int res_7F0E0044 = 0x7F0E0044;
	public static int res_7F0E0078 = 0x7F0E0078;
	public static int res_7F0E00AE = 0x7F0E00AE;
	public static int res_7F0E00E5 = 0x7F0E00E5;
	public static int res_7F0E011A = 0x7F0E011A;
	public static int res_7F0E014F = 0x7F0E014F;
	public static int res_7F0E0184 = 0x7F0E0184;

	public static int res_7F0E0011 = 0x7F0E0011;
	public static int res_7F0E0045 = 0x7F0E0045;
	public static int res_7F0E0079 = 0x7F0E0079;
	public static int res_7F0E00AF = 0x7F0E00AF;
	public static int res_7F0E00E6 = 0x7F0E00E6;
	public static int res_7F0E011B = 0x7F0E011B;
	public static int res_7F0E0150 = 0x7F0E0150;
	public static int res_7F0E0185 = 0x7F0E0185;

	public static int res_7F0E0012 = 0x7F0E0012;
	public static int res_7F0E0046 = 0x7F0E0046;
	public static int res_7F0E007A = 0x7F0E007A;
	public static int res_7F0E00B0 = 0x7F0E00B0;
	/**
	 * 0x7F0E00E7 has no field, so this position steps from 0x7F0E00E6 to 0x7F0E00E8.
	 */
	public static int res_7F0E00E8 = 0x7F0E00E8;
	public static int res_7F0E011C = 0x7F0E011C;
	public static int res_7F0E0151 = 0x7F0E0151;
	public static int res_7F0E0186 = 0x7F0E0186;

	public static int res_7F0E0013 = 0x7F0E0013;
	public static int res_7F0E0047 = 0x7F0E0047;
	public static int res_7F0E007B = 0x7F0E007B;
	public static int res_7F0E00B1 = 0x7F0E00B1;
	public static int res_7F0E00E9 = 0x7F0E00E9;
	public static int res_7F0E011D = 0x7F0E011D;
	public static int res_7F0E0152 = 0x7F0E0152;
	public static int res_7F0E0187 = 0x7F0E0187;

	public static int res_7F0E0014 = 0x7F0E0014;
	public static int res_7F0E0048 = 0x7F0E0048;
	public static int res_7F0E007C = 0x7F0E007C;
	public static int res_7F0E00B2 = 0x7F0E00B2;
	public static int res_7F0E00EA = 0x7F0E00EA;
	public static int res_7F0E011E = 0x7F0E011E;
	public static int res_7F0E0153 = 0x7F0E0153;
	public static int res_7F0E0188 = 0x7F0E0188;

	public static int res_7F0E0015 = 0x7F0E0015;
	public static int res_7F0E0049 = 0x7F0E0049;
	public static int res_7F0E007D = 0x7F0E007D;
	public static int res_7F0E00B3 = 0x7F0E00B3;
	public static int res_7F0E00EB = 0x7F0E00EB;
	public static int res_7F0E011F = 0x7F0E011F;
	public static int res_7F0E0154 = 0x7F0E0154;
	public static int res_7F0E0189 = 0x7F0E0189;

	public static int res_7F0E0016 = 0x7F0E0016;
	public static int res_7F0E004A = 0x7F0E004A;
	public static int res_7F0E007E = 0x7F0E007E;
	public static int res_7F0E00B4 = 0x7F0E00B4;
	public static int res_7F0E00EC = 0x7F0E00EC;
	public static int res_7F0E0120 = 0x7F0E0120;
	public static int res_7F0E0155 = 0x7F0E0155;
	public static int res_7F0E018A = 0x7F0E018A;

	public static int res_7F0E0017 = 0x7F0E0017;
	public static int res_7F0E004B = 0x7F0E004B;
	public static int res_7F0E007F = 0x7F0E007F;
	public static int res_7F0E00B5 = 0x7F0E00B5;
	public static int res_7F0E00ED = 0x7F0E00ED;
	public static int res_7F0E0121 = 0x7F0E0121;
	public static int res_7F0E0156 = 0x7F0E0156;
	public static int res_7F0E018B = 0x7F0E018B;

	public static int res_7F0E0018 = 0x7F0E0018;
	public static int res_7F0E004C = 0x7F0E004C;
	public static int res_7F0E0080 = 0x7F0E0080;
	public static int res_7F0E00B6 = 0x7F0E00B6;
	public static int res_7F0E00EE = 0x7F0E00EE;
	public static int res_7F0E0122 = 0x7F0E0122;
	public static int res_7F0E0157 = 0x7F0E0157;
	public static int res_7F0E018C = 0x7F0E018C;

	public static int res_7F0E0019 = 0x7F0E0019;
	public static int res_7F0E004D = 0x7F0E004D;
	/**
	 * 0x7F0E0081 and 0x7F0E0082 have no field, so this position steps from 0x7F0E0080 to
	 * 0x7F0E0083.
	 */
	public static int res_7F0E0083 = 0x7F0E0083;
	public static int res_7F0E00B7 = 0x7F0E00B7;
	public static int res_7F0E00EF = 0x7F0E00EF;
	public static int res_7F0E0123 = 0x7F0E0123;
	public static int res_7F0E0158 = 0x7F0E0158;
	public static int res_7F0E018D = 0x7F0E018D;

	/** Lottie animations (raw resources). */
	public static int permissionCamera = R.raw.camera_permission;
	/**
	 * Unlike the table above, this field and the others in this block, permissionCamera included,
	 * take their values from R.raw when the class initializes. As ints they hold a copy, so
	 * reassigning one of them here leaves R.raw unchanged.
	 */
	public static int walletImportedIcon = R.raw.wallet_imported;
	public static int bulletinIcon = R.raw.bulletin_icon;
	public static int cardAnimation = R.raw.card_animation;
	public static int deleteAnimation = R.raw.delete_animation;
}
