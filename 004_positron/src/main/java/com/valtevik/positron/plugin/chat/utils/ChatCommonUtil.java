package com.valtevik.positron.plugin.chat.utils;

public class ChatCommonUtil {
}
