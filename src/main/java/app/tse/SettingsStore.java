package app.tse;

import java.util.List;

// SettingsStore: key-value store whose lookups return a list of values
public interface SettingsStore {
  void put(String key, String value);

  List<String> getList(String key);

  void update(String key, String value);
}
