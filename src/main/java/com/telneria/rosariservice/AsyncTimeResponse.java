package com.telneria.rosariservice;

// Callback type of JsonTimetasks, which calls nothing on it
public interface AsyncTimeResponse {
}
