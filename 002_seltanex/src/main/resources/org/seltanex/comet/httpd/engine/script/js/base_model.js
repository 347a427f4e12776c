// ベースモデル: baseModel("モデル名").
