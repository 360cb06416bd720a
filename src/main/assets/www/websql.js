/*
 * WebSQL polyfill: window.openDatabase runs the page's SQL through the native DatabaseModule
 * (app.bridge.WebSqlBridge) on the app's database. The native side calls back global functions by name.
 */
(function () {
  if (!window.DatabaseModule) {
    return;
  }
  // pxo://Device/Info then names SQLite as the page's database
  DatabaseModule.enableSqlite();
  var counter = 0;

  // Registers fn under a new global name, removed once called; "null" when there is no function.
  function callbackName(fn) {
    if (!fn) {
      return "null";
    }
    var name = "__pxoSql" + (++counter);
    window[name] = function () {
      delete window[name];
      return fn.apply(null, arguments);
    };
    return name;
  }

  function resultSet(json) {
    var rows = json.rows || [];
    return {
      insertId: json.insertId,
      rowsAffected: json.affectedRows,
      rows: {
        length: rows.length,
        item: function (i) { return rows[i]; },
        _array: rows
      }
    };
  }

  function Transaction() {
  }

  Transaction.prototype.executeSql = function (statement, args, callback, errorCallback) {
    var tx = this;
    DatabaseModule.executeSql(JSON.stringify({
      statement: statement,
      arguments: args || [],
      callback: callbackName(callback && function (json) { callback(tx, resultSet(json)); }),
      // The native side rolls back when this returns true: any answer but false fails the transaction.
      errorCallback: callbackName(errorCallback && function () {
        return errorCallback(tx, { code: 0, message: "statement failed: " + statement }) !== false;
      })
    }));
  };

  function run(isReadWrite, callback, errorCallback, successCallback) {
    DatabaseModule.transaction(JSON.stringify({
      isReadWrite: isReadWrite,
      callback: callbackName(function () { callback(new Transaction()); }),
      successCallback: callbackName(successCallback),
      errorCallback: callbackName(errorCallback && function () {
        errorCallback({ code: 0, message: "transaction failed" });
      })
    }));
  }

  function Database(name, version) {
    this.name = name;
    this.version = version;
  }

  Database.prototype.transaction = function (callback, errorCallback, successCallback) {
    run(true, callback, errorCallback, successCallback);
  };

  Database.prototype.readTransaction = function (callback, errorCallback, successCallback) {
    run(false, callback, errorCallback, successCallback);
  };

  window.openDatabase = function (name, version, displayName, size, creationCallback) {
    var db = new Database(name, version);
    if (creationCallback) {
      setTimeout(function () { creationCallback(db); }, 0);
    }
    return db;
  };
})();
