/*
 * Loads merchant, terminal and key triples from a delimited text file into the POSTCUPK table.
 * posImportFile resolves the file under the ROOT environment value and checks that it stays inside
 * that directory. readFile turns each line into a field array, and dealData inserts all rows in
 * one JDBC batch and commits once. Lines keep their file order in the list, so the line number in
 * an error is the list index plus one.
 */
package com.brinofen.keytrans;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hiexpression.HiExpBasicFunctions;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 导入终端号文件处理程序
 */
public class HiPOSImportFile {

	// 成功返回码
	protected static final int SUCC_FLG = 0;

	// 分隔符
	private static final String COMMA = ",";

	// 双引号
	private static final String QUOTATION_MARK = "\"";

	// 斜杠
	private static final String SLASH = "/";

	public int posImportFile(HiATLParam args,
			HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		// 输入参数，文件名

		String filePathName = HiArgUtils.getStringNotNull(args, "filePathName");
		// 获取ROOT路径
	
			String rootPath = HiExpBasicFunctions.GETENV(new String[] { "ROOT" });
	
		// When ROOT is unset, the file name is used as given and the containment check is skipped.
		if (rootPath != null) {
			if (rootPath.endsWith(SLASH)) {
				filePathName = rootPath + filePathName;
			} else {
				filePathName = rootPath + SLASH + filePathName;
			}
			// Runs after joining, so relative parts such as .. in the argument are resolved
			// against ROOT before the comparison.
			checkInRoot(rootPath, filePathName);
		}			
		if (log.isDebugEnabled()) {
			log.debug("filePathName=" + filePathName);
		}
	
		// 文件分隔符
		String fileSplitChar = args
				.get("fileSplitChar");
		// 如果文件分隔符为空，使用默认分隔符","
		if (StringUtils.isBlank(fileSplitChar)) {
			fileSplitChar = COMMA;
		}
		List<String[]> tmpList = new ArrayList<String[]>();
		// 读入文件
		readFile(filePathName, tmpList, fileSplitChar);
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		dealData(tmpList, dbUtil);
		return SUCC_FLG;
	}// ~method end.

	/** 校验文件位于ROOT路径之下 */
	private void checkInRoot(String rootPath, String filePath)
			throws HiException {
		try {
			// An empty root is treated as the filesystem root.
			String base = new File(rootPath.length() == 0 ? SLASH
					: rootPath).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// The trailing separator keeps a sibling such as /data/rootx from matching the base
			// /data/root.
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			if (!target.equals(base) && !target.startsWith(prefix)) {
				throw new HiException("file" + filePath
						+ "is outside the root path!");
			}
		} catch (IOException e) {
			throw new HiException("file" + filePath + "read error!");
		}
	}

	/** 读入文件 */
	private void readFile(String filePath, List<String[]> tmpList, String splitChar)
			throws HiException {
		BufferedReader br = null;
		String tmp;
		String[] fieldArr;
		try {
			br = new BufferedReader(new FileReader(new File(filePath)));
			while ((tmp = br.readLine()) != null) {
				// 读取文件的每一行文本,并将数组按照分隔符分割
				tmp = tmp.replace(QUOTATION_MARK, "");
				// StringUtils.split treats every character of splitChar as a separator and merges
				// adjacent ones. So a,,b yields two fields, and a blank line yields an empty
				// array.
				fieldArr = StringUtils.split(tmp, splitChar);
				tmpList.add(fieldArr);
			}
		} catch (FileNotFoundException e) {
			throw new HiException("file" + filePath + "not found!");
		} catch (IOException e) {
			throw new HiException("file" + filePath + "read error!");
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// 关闭失败不影响已读取的数据
				}
			}
		}
	}// ~method end

	/** 数据处理 */
	private void dealData(List<String[]> tmpList, HiDataBaseUtil dbUtil)
			throws HiException {
		String strSql = "INSERT INTO POSTCUPK(MERCID,TERMID,CUPTMK) "
				+ "VALUES(?,?,?)";
		PreparedStatement ps = null;
		Connection conn = dbUtil.getConnection();
		int size = tmpList.size();
		String[] tmpArr = null;

		try {
			ps = conn.prepareStatement(strSql);
			for (int i = 0; i < size; i++) {
				tmpArr = tmpList.get(i);
				// 空行跳过，字段不足三个的行报错
				if (tmpArr.length == 0)
					continue;
				// Throwing here bypasses executeBatch and commit, so this call commits none of the
				// file's rows. Fields after the third are ignored.
				if (tmpArr.length < 3)
					throw new HiException("line " + (i + 1) + " has fewer than three fields!");
				ps.setString(1, tmpArr[0]);
				ps.setString(2, tmpArr[1]);
				ps.setString(3, tmpArr[2]);
				ps.addBatch();
			}
			ps.executeBatch();
			dbUtil.commit();
		} catch (SQLException e) {
			throw new HiException("DB Oper Error!", "", e);
		} finally {
			// Runs whether the batch succeeded or threw.
			dbUtil.close();
		}
	}

}// ~class end
