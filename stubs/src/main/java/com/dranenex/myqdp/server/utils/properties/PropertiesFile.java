// Stand-in for the framework's settings reader: a file of that name in the working directory,
// else the one on the classpath, read as UTF-8.
package com.dranenex.myqdp.server.utils.properties;

import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesFile {

	public static Map<String, String> properties2Map(String name) throws CustomException {
		File file = new File(name);
		try (InputStream in = file.isFile() ? new FileInputStream(file)
				: PropertiesFile.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				throw new CustomException("90001", "配置文件不存在：" + name);
			}
			Properties properties = new Properties();
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			Map<String, String> map = new HashMap<String, String>();
			for (String key : properties.stringPropertyNames()) {
				map.put(key, properties.getProperty(key).trim());
			}
			return map;
		} catch (IOException e) {
			throw new CustomException("90001", "配置文件读取失败：" + name + " " + e.getMessage());
		}
	}
}
