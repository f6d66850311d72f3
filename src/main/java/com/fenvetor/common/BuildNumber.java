package com.fenvetor.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Номер сборки приложения.
 * Номер читается из свойства build.number
 * переданного потока свойств.
 */
public class BuildNumber {
	private final static String BUILD_NUMBER_PROPERTY = "build.number";
	/**
	 * 0 means no build number. hasBuildNumber treats only values above 0 as set.
	 */
	private static int buildNumber = 0;

	/**
	 * Возвращает номер сборки приложения
	 * @return номер сборки
	 */
	public static int getBuildNumber(){
		return buildNumber;
	}

	/**
	 * Проверяет есть ли номер сборки приложения
	 * @return true - если номер сборки указан
	 */
	public static boolean hasBuildNumber(){
		return (buildNumber > 0);
	}

	/**
	 * Читает номер сборки из потока свойств.
	 * При ошибке чтения номер сборки остается равным 0
	 * @param is  потоковый ресурс, откуда читается номер
	 * сборки
	 */
	public static void init(InputStream is){
		Properties props = new Properties();
		// Reset first so that a failed read leaves 0 rather than an earlier value.
		buildNumber = 0;

		try{
			props.load(is);
			if(props.containsKey(BUILD_NUMBER_PROPERTY)){
				// Non-numeric text leaves 0. A negative number is stored, but hasBuildNumber
				// reports false. The caller owns the stream and closes it.
				buildNumber =
					Integer.parseInt(props.getProperty(BUILD_NUMBER_PROPERTY));
			}
		}catch (IOException e){
		}catch (NumberFormatException e){
		}
	}
}
